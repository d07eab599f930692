/*
 * Loads the song-request list for one device, paged by start and count, and returns the reply
 * mapped by Gson into BaseBoxModel<VodList>. The endpoint is built on Constants.REQUEST_URL, and a
 * GetVodListByDeviceIdRequest supplies the device id and the page window.
 */
package com.calsavex.mystyle.family.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavex.mystyle.abs.HuuhooRequest;
import com.calsavex.mystyle.abs.HuuhooTask;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.bean.VodList;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 描述：点歌列表请求
 */
public final class GetVodListByDeviceIdTask extends HuuhooTask<BaseBoxModel<VodList>> {

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL+"/vod/getVodListByDeviceId";
	}
	
	public GetVodListByDeviceIdTask(Context context, GetVodListByDeviceIdRequest request) {
		super(context, request);
	}
	
	public GetVodListByDeviceIdTask(Context context, GetVodListByDeviceIdRequest request, OnTaskCompleteListener<BaseBoxModel<VodList>> onTaskCompleteListener) {
		super(context, request, onTaskCompleteListener);
	}
	
	@Override
	protected BaseBoxModel<VodList> praseJson(JSONObject jsonObject) throws Throwable {
		// The TypeToken keeps the VodList type argument, which Gson needs to build the payload as
		// a VodList instead of a generic map; the whole response object is turned back into text
		// and reparsed.
		BaseBoxModel<VodList> vodList = new Gson().fromJson(jsonObject.toString(),new TypeToken<BaseBoxModel<VodList>>(){}.getType());
		return vodList;
	}
	
	public static final class GetVodListByDeviceIdRequest extends HuuhooRequest {
		private static final long serialVersionUID = 366769325084510292L;
		public String deviceId;
		public int count;
		public int start;
		
		/**
		 * 普通
		 * @param deviceId
		 * @param start
		 * @param count
		 */
		public GetVodListByDeviceIdRequest(String deviceId, int start, int count) {
			// Parameter order is deviceId, start, count, so a call like (id, 0, 20) sets start 0
			// and count 20 whatever the assignment order here.
			this.count = count;
			this.deviceId = deviceId;
			this.start = start;
		}
	}
}
