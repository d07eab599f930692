/*
 * Asks the server for a key-value table of server parameters by POST, sending no request object.
 * The HuuhooTask base class runs the call. This class supplies the endpoint, the method and the
 * needRestart flag in init, and the JSON-to-model conversion in praseJson. The parsed result goes
 * to the listener given at construction.
 */
package com.calsavex.mystyle.family.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavex.mystyle.abs.HuuhooTask;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.HttpManger;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 通过域名请求 获取业务服务器地址
 */

public final class GetServerUrlsTask extends
		HuuhooTask<BaseBoxModel<HashMap<String, String>>> {

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/box/getServerParameters";
	}

	@Override
	protected void init() {
		method_type = HttpManger.MethodType.post;
		needRestart = false;
	}

	public GetServerUrlsTask(Context context,
			OnTaskCompleteListener<BaseBoxModel<HashMap<String, String>>> completeListener) {
		// Passes null as the request, so the call carries no caller-supplied parameters.
		super(context, null, completeListener);
	}

	@Override
	protected BaseBoxModel<HashMap<String, String>> praseJson(JSONObject jsonObject)
			throws Throwable {
		// The anonymous TypeToken subclass keeps the full generic type, so Gson knows the payload
		// is a HashMap<String, String>; with the erased class alone, the generic field would be
		// filled with Gson's own map type.
		BaseBoxModel<HashMap<String, String>> serverUrls =
				new Gson().fromJson(jsonObject.toString(),
						new TypeToken<BaseBoxModel<HashMap<String, String>>>(){}.getType());

		return serverUrls;
	}
}
