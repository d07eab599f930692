/*
 * Tells the server whether a song-request box has linked or dropped its VOD connection, sending
 * the box id and a status of 0 or 1. The reply content is ignored, so the result is true whenever
 * praseJson runs. Both constructors accept any HuuhooRequest, with or without a listener.
 */
package com.calsavex.mystyle.family.task;

import android.content.Context;

import com.calsavex.mystyle.abs.HuuhooRequest;
import com.calsavex.mystyle.abs.HuuhooTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.interfaces.NotRequestValue;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 设置和点歌机连接的VOD状态
 */
public final class SetBoxLinkVODStatusTask extends HuuhooTask<Boolean> {

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL+"/song/setBoxLinkVODStatus";
	}
	
	public SetBoxLinkVODStatusTask(Context context, HuuhooRequest request,OnTaskCompleteListener<Boolean> onTaskCompleteListener) {
		super(context, request, onTaskCompleteListener);
	}
	
	public SetBoxLinkVODStatusTask(Context context, HuuhooRequest request) {
		super(context, request);
	}

	/**
	 * 请求数据类型
	 */
	public static final class SetBoxLinkVODStatusRequest extends HuuhooRequest{
		/** 点歌机唯一标识 */
		public String boxId;
		/**  0---连接断开，1---连接成功 */
		public int status;
		/** ----0---连接断开 */
		@NotRequestValue
		public final static int CLOSED = 0;
		/** ----1---连接成功 */
		@NotRequestValue
		public final static int CONNECTED = 1;
		
		/**
		 * Takes status before boxId; pass CLOSED or CONNECTED as status, so (CONNECTED, id) sends
		 * status 1.
		 */
		public SetBoxLinkVODStatusRequest(int status, String boxId) {
			super();
			this.status = status;
			this.boxId = boxId;
		}
	}

	/**
	 * -- 不解析返回内容，始终返回true。
	 */
	@Override
	protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
		return true;
	}
}
