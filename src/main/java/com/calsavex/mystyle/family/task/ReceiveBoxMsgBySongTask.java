/*
 * Reports song events from a song-request machine, such as a finished download or the start or end
 * of playback, identified by device and song id. It returns whether the server answered with
 * status "1". The request holds the event type as an int, and the nested enum pairs each event
 * with an int code and a label. needRestart is set in init.
 */
package com.calsavex.mystyle.family.task;

import android.content.Context;

import com.calsavex.mystyle.abs.HuuhooRequest;
import com.calsavex.mystyle.abs.HuuhooTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 描叙：点歌上报信息接口
 */
public final class ReceiveBoxMsgBySongTask extends HuuhooTask<Boolean> {

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL+"/vod/receiveBoxMsgBySong";
	}
	
	public ReceiveBoxMsgBySongTask(Context context, ReceiveBoxMsgBySongRequest request){
		super(context, request);
	}
	
	public ReceiveBoxMsgBySongTask(Context context, ReceiveBoxMsgBySongRequest request, OnTaskCompleteListener<Boolean> onTaskCompleteListener){
		super(context, request, onTaskCompleteListener);
	}
	
	@Override
	protected void init() {
		needRestart = true;
	}
	/**
	 * 返回值
	 * items: {
	 *　　status: 1 
	 * }
	 */
	@Override
	protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
		// A null reply gives false; otherwise getJSONObject and getString throw JSONException when
		// items or status is missing, and only the text "1" counts as success.
		if(jsonObject!=null){
			String status=jsonObject.getJSONObject("items").getString("status");
			return status.equals("1");
		}else{
			return false;
		}
	}
	/**
	 * 请求数据类型
	 */
	public static final class ReceiveBoxMsgBySongRequest extends HuuhooRequest{
		private static final long serialVersionUID = -6371322275092253177L;
		/**
		 * 点歌机唯一标识
		 */
		public String deviceId;
		/**
		* 歌曲编号
		*/
		public String songId;
		/**
		* 目的：确定是什么信息，然后再去解析
		* 类型：1.点歌机下载完成时，2.开始播放时，3.播放结束时
		*/
		public int type;
		/**点唱来源，1微信，2app，3语音，4伴奏宝 */
		public int source = 1;
		/**
		* 如果是3或5，是相对路径；右黑键时，此值为空
		*/
		public String path = "";
		/**
		 * 如果是3或5，是文件大小；右黑键时，此值为空
		 */
		public long size;
		/**
		 * 如果是3或5，是视频时长；右黑键时，此值为空
		 */
		public long time;
		
		/**
		 * Leaves source at 1, path at the empty string, and size and time at 0.
		 */
		public ReceiveBoxMsgBySongRequest(String deviceId, String songId, int type){
			this.deviceId = deviceId;
			this.songId = songId;
			this.type = type;
		}
		
		/**
		 * Same as the three-argument form, but overrides the default source of 1.
		 */
		public ReceiveBoxMsgBySongRequest(String deviceId, String songId, int type, int source){
			this.deviceId = deviceId;
			this.songId = songId;
			this.type = type;
			this.source = source;
		}
	}
	
	/**
	 * Pairs each event with an int code and a label; codes 1 to 3 match the type codes listed for
	 * the request, and getValue returns the code.
	 */
	public static enum ReceiveBoxMsgBySongType{
		DOWNLOAD_COMPLETE(1,"下载结束"),
		PLAY_START(2,"开始播放"),
		PLAY_END(3,"播放结束"),
		RECORD_COMPLETE(4,"录播完成");
		
		private String description;
		private int value;
		
		private ReceiveBoxMsgBySongType(int value, String description){
			this.description = description;
			this.value = value;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * Enum constants are shared singletons, so this setter, like setValue, changes the label
		 * for every use of that constant across the app.
		 */
		public void setDescription(String description) {
			this.description = description;
		}

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}
	}
}
