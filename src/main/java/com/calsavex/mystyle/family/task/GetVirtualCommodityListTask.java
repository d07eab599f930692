/*
 * Fetches the virtual commodity list and returns the items field as raw text, leaving further
 * parsing to the caller; no request object is sent and needLast is set.
 */
package com.calsavex.mystyle.family.task;

import android.content.Context;

import com.calsavex.mystyle.abs.HuuhooTask;

import org.json.JSONObject;

/**
 *@描叙：获取虚拟商品列表
 */
public final class GetVirtualCommodityListTask extends HuuhooTask<String> {
	
	@Override
	protected void init() {
		needLast = true;
	}

	@Override
	protected String getApiMethodName() {
		return "/commodityHandler/getVirtualCommodityList";
	}
	
	public GetVirtualCommodityListTask(Context context) {
		super(context,null);
	}

	@Override
	protected String praseJson(JSONObject json) {
		// optString gives an empty string when items is absent, and an object or array under items
		// comes back as its JSON text.
		return json.optString("items");
	}
			
}
