/*
 * Reports a verification result to the server with a status and an optional request id, and
 * returns the boolean flag from the items object of the reply.
 */
package com.calsavex.mystyle.family.task;

import android.content.Context;

import com.calsavex.mystyle.abs.HuuhooRequest;
import com.calsavex.mystyle.abs.HuuhooTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 描述：找歌词请求
 */
public final class ProofreadResultTask extends HuuhooTask<Boolean> {

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL+"/box/notifyVerifyResult";
	}
	public ProofreadResultTask(Context context, ProofreadResult request) {
		super(context, request);
	}
	public ProofreadResultTask(Context context, ProofreadResult request, OnTaskCompleteListener<Boolean> onTaskCompleteListener) {
		super(context, request, onTaskCompleteListener);
	}
	//items: {
	//flag: true
	//}
	/**
	 * 请求数据类型
	 */
	public static class ProofreadResult extends HuuhooRequest {
		public String status;//提交状态
		public String requestId;//歌曲编号
		
		public ProofreadResult(String status, String requestId) {
			super();
			this.status = status;
			this.requestId = requestId;
		}
		
		/**
		 * Leaves requestId null, so only the status is set.
		 */
		public ProofreadResult(String status) {
			super();
			this.status = status;
		}
	}

	@Override
	protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
		// Strict getters: a missing items object or flag, or a flag that is neither a boolean nor
		// the text true or false, throws JSONException, which propagates out of praseJson instead
		// of yielding false.
		return jsonObject.getJSONObject("items").getBoolean("flag");
	}
}
