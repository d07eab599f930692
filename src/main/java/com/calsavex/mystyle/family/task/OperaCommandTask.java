/*
 * Sends a playback command to a song-request machine, such as pause, play, skip or a volume
 * change, and reports whether the server accepted it. The request has no constructor, so callers
 * fill its public fields, with isKtv already 1.
 */
package com.calsavex.mystyle.family.task;

import android.content.Context;

import com.calsavex.mystyle.abs.HuuhooRequest;
import com.calsavex.mystyle.abs.HuuhooTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 描述：点歌操作
 */
public final class OperaCommandTask extends HuuhooTask<Boolean> {

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/vod/operaCommand";
	}

	public OperaCommandTask(Context context, OperaCommandRequest request) {
		super(context, request);
	}

	public OperaCommandTask(Context context, OperaCommandRequest request, OnTaskCompleteListener<Boolean> onTaskCompleteListener) {
		super(context, request, onTaskCompleteListener);
	}

	/**
	 * 请求数据类型
	 */
	public static final class OperaCommandRequest extends HuuhooRequest {
		/**
		 * 1:首页或广告，2：歌词，3：暂停，4：播放，5：切歌, 6: 免费, 15:原唱,16:伴唱 21:飘屏，22：音量调高，23：音量调低 
		 * 24：精彩片段播放 25: 精彩片段暂停
		 */
		public int type;
		public String songId;//歌曲编号
		/**
		 * 1:iphone 2:ipad 3:android手机 4:android pad 5:windows phone手机 6:windows pad 7:PC
		 */
		public int source;
		public String boxId;// 点歌机id, 群id必传一个，boxId 优先级高。
		public String playerId;// 默认不传
		public String groupId;
		//是否是ktv模式 1ktv
		public int isKtv = 1;
	}

	@Override
	protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
		// Returns false when items is absent; otherwise only a status of 1 counts as success, and
		// optInt gives 0 for a missing or non-numeric status, so that also reads as false.
		JSONObject object = jsonObject.optJSONObject("items");
		if(object!=null){
			return object.optInt("status") == 1;
		}
		return false;
	}
}
