/*
 * Fetches a list of KTV stores filtered by a pinyin initial, built on LoadMoreRefreshTask. It
 * takes a LoadMoreRefreshable and a LoadMoreRequest and hands both straight to the base class. A
 * GetStoreListByPinYinRequest carries the letter, and praseJson turns items.storesList into
 * KtvInfo objects.
 */
package com.calsavex.mystyle.family.task;

import com.calsavex.mystyle.abs.LoadMoreRefreshTask;
import com.calsavex.mystyle.abs.LoadMoreRequest;
import com.calsavex.mystyle.bean.KtvInfo;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.manager.HttpManger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 根据拼音首字母，索取拼音相应开头的KTV列表
 */
public class GetStoresListByPinyinTask extends LoadMoreRefreshTask<KtvInfo> {
	
	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL+"/box/getStoresListByPinyin";
	}

	@Override
	protected void init() {
		// Calls the base init first so its defaults are in place, then switches to GET and sets
		// needToast and needLast on top of them.
		super.init();
		method_type = HttpManger.MethodType.get;
		needToast = true;
		needLast = true;
	}

	@Override
	protected ArrayList<KtvInfo> praseJson(JSONObject json) throws Throwable {
		// Always returns a list, never null: when items or storesList is absent, or the array is
		// empty, the result is empty; a storesList of three objects gives three KtvInfo in array
		// order.
		ArrayList<KtvInfo> list = new ArrayList<KtvInfo>();
		
		JSONObject jsonObj = json.optJSONObject("items");
		if(jsonObj != null){
			JSONArray jsonArray = jsonObj.optJSONArray("storesList");
			if(jsonArray != null)
				if(jsonArray.length()>0){
					for(int i=0;i<jsonArray.length();i++){
						// getJSONObject throws a JSONException if an element is not an object,
						// which ends the whole parse rather than skipping that entry.
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						KtvInfo ktvInfo = new KtvInfo(jsonObject);
						list.add(ktvInfo);
					}
				}
		}
		return list;
	}
	

	public GetStoresListByPinyinTask(LoadMoreRefreshable task,LoadMoreRequest request) {
		super(task,request);
	}
	
	public static class GetStoreListByPinYinRequest extends LoadMoreRequest{
		public String pinyin;// 根据索取拼音相应开头的KTV列表
		
		public GetStoreListByPinYinRequest(String pinyin) {
			this.pinyin = pinyin;
		}
	}
}
