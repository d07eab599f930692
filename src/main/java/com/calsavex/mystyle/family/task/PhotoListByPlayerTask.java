/*
 * Loads a page of one player's photos from the app server and turns them into Photo objects. The
 * base address is looked up under the key appServer in Constants.SERVER_URLS each time
 * getApiMethodName runs, so it reflects whatever that map holds at that moment. The request offers
 * a form that starts at 0 and a general form with an explicit start.
 */
package com.calsavex.mystyle.family.task;

import android.content.Context;

import com.calsavex.mystyle.abs.HuuhooRequest;
import com.calsavex.mystyle.abs.HuuhooTask;
import com.calsavex.mystyle.bean.Photo;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述：请求化妆相册列表
 */
public class PhotoListByPlayerTask extends HuuhooTask<ArrayList<Photo>>{

	@Override
	protected String getApiMethodName() {
		return Constants.SERVER_URLS.get("appServer")+"/userHandler/photoListByPlayer";
	}

	@Override
	protected void init() {
		needRestart = true;
	}

	public PhotoListByPlayerTask(Context context, HuuhooRequest request, OnTaskCompleteListener<ArrayList<Photo>> onTaskCompleteListener) {
		super(context, request, onTaskCompleteListener);
	}

	@Override
	protected ArrayList<Photo> praseJson(JSONObject json) {
		ArrayList<Photo> list = new ArrayList<Photo>();
		// Only status "1" fills the list; any other status returns an empty list, not null.
		String status = json.optJSONObject("items").optString("status");
		if(status.equals("1")){
			JSONArray array =json.optJSONObject("items").optJSONArray("photoList"); 
			int length = array.length();
			// The length is read once; each element goes through optJSONObject, which gives null
			// for a non-object entry, and that null is passed to Photo.
			for (int i = 0; i < length; i++) {
				list.add(new Photo(array.optJSONObject(i)));
			}
		}
		return list;
	}
	
	public static final class PhotoListByPlayerRequest extends HuuhooRequest {
		public String playerId;
		/**
		 * Defaults to 0, so the two-argument constructor asks from the first item: (id, 10) sends
		 * start 0 and count 10.
		 */
		public int start = 0;
		public int count;
		
		/**
		 * 最新
		 * @param playerid
		 * @param count
		 */
		public PhotoListByPlayerRequest(String playerid, int count) {
			this.playerId = playerid;
			this.count = count;
		}
		
		/**
		 * 普通
		 * @param playerId
		 * @param start
		 * @param count
		 */
		public PhotoListByPlayerRequest(String playerId, int start, int count) {
			this.playerId = playerId;
			this.start = start;
			this.count = count;
		}
	}
	
}
