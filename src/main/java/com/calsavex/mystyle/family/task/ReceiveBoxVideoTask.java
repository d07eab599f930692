/*
 * Reports a video recorded by a song-request machine, with its device id, file path, size,
 * duration, name and author, and returns whether the reply status is "1". The request has no
 * constructor, so callers set its public fields directly; init is empty and keeps the base
 * defaults.
 */
package com.calsavex.mystyle.family.task;

import android.content.Context;
import android.util.Log;

import com.calsavex.mystyle.abs.HuuhooRequest;
import com.calsavex.mystyle.abs.HuuhooTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 描述：点歌上报视频请求
 */
public final class ReceiveBoxVideoTask extends HuuhooTask<Boolean> {

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL+"/vod/receiveBoxVideo";
	}
	public ReceiveBoxVideoTask(Context context, HuuhooRequest request,OnTaskCompleteListener<Boolean> onTaskCompleteListener) {
		super(context, request, onTaskCompleteListener);
	}
	public ReceiveBoxVideoTask(Context context,HuuhooRequest request) {
		super(context, request);
	}

	@Override
	protected void init() { }

	/**
	 * 请求数据类型
	 */
	public static final class ReceiveBoxVideoRequest extends HuuhooRequest{
		public String deviceId;
		public String path;
		public long size;
		public long time;
		public String name;
		public String author;
	}

	/**
	 * 返回值
	 * items: {
	 *　　status: 1 
	 * }
	 */
	@Override
	protected Boolean praseJson(JSONObject json) throws Throwable {
		// Writes the full reply to the info log before parsing it.
		Log.i("nero", "ReceiveBoxVideoTask:"+json.toString());
		// getJSONObject and getString throw JSONException when items or status is missing, and
		// that exception leaves praseJson rather than becoming false.
		String status = json.getJSONObject("items").getString("status");
		return status.equals("1");
	}
}
