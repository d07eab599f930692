/*
 * Switches a song-request device between song mode and live mode and reports whether the server
 * returned status "1".
 */
package com.calsavex.mystyle.family.task;

import android.content.Context;

import com.calsavex.mystyle.abs.HuuhooRequest;
import com.calsavex.mystyle.abs.HuuhooTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 描述：切换点歌机模式请求
 */
public final class SwitchModeByDeviceIdTask extends HuuhooTask<Boolean> {

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL+"/box/switchModeByDeviceId";
	}
	
	public SwitchModeByDeviceIdTask(Context context,HuuhooRequest request) {
		super(context, request);
	}
	
	public SwitchModeByDeviceIdTask(Context context,HuuhooRequest request,OnTaskCompleteListener<Boolean> onTaskCompleteListener) {
		super(context, request, onTaskCompleteListener);
		// Set after the base constructor and only in this overload, so needToast stays at the base
		// default when no listener is given.
		needToast = true;
	}

	/**
	 * 请求数据类型
	 */
	public static final class SwitchModeByDeviceIdRequest extends HuuhooRequest {
		/**
		 * 1、点歌模式;0、直播模式
		 */
		public int type;
		/**
		 * 设备ID
		 */
		public String deviceId;
		
		/**
		 * Takes deviceId first, then type; (id, 1) asks for song mode per the type codes above.
		 */
		public SwitchModeByDeviceIdRequest(String deviceId,int type){
			this.deviceId = deviceId;
			this.type = type;
		}
	}
	
	/**
	 * 返回结果类型
	 */
	@Override
	protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
		// optString with a "0" fallback turns a missing status into false; only the text "1" gives
		// true.
		return jsonObject.optJSONObject("items").optString("status","0").equals("1");
	}
}
