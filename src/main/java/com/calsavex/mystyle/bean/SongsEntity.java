package com.calsavex.mystyle.bean;

import com.calsavex.mystyle.abs.HuuhooModel;

/**
 * An ordered song, as the server's VOD list gives it.
 */
public class SongsEntity extends HuuhooModel {

	private static final long serialVersionUID = 1L;

	public String songName;

	/** 点歌人昵称 */
	public String nickName;

	/** 点歌人头像 */
	public String headPath;

	/** "1": 点歌机已下载完成 */
	public String isDown;

	/** 歌曲伴奏文件 */
	public String filePath;

	/** 人气值 */
	public int popular;

	public String getUid() {
		return uid;
	}

	public String getSongName() {
		return songName;
	}

	public String getNickName() {
		return nickName;
	}

	public String getHeadPath() {
		return headPath;
	}

	public String getIsDown() {
		return isDown;
	}

	public String getFilePath() {
		return filePath;
	}
}
