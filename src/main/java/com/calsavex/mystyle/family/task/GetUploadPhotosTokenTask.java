/*
 * Requests an image upload token from an endpoint given as a relative path, and wraps the items
 * object of the reply in a TokenModel. The two constructors differ only in whether a completion
 * listener is attached, and init is left empty so the base defaults apply.
 */
package com.calsavex.mystyle.family.task;

import android.content.Context;

import com.calsavex.mystyle.abs.HuuhooRequest;
import com.calsavex.mystyle.abs.HuuhooTask;
import com.calsavex.mystyle.bean.TokenModel;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 *@描叙：云服务中获取上传图片的token
 */
public class GetUploadPhotosTokenTask extends HuuhooTask<TokenModel> {
	@Override
	protected void init() {}

	@Override
	protected String getApiMethodName() {
		return "/tokenHandler/getUploadPhotosToken";
	}
	
	public GetUploadPhotosTokenTask(Context context, GetUploadPhotosTokenRequest request) {
		super(context,request);
	}
	
	public GetUploadPhotosTokenTask(Context context, GetUploadPhotosTokenRequest request,OnTaskCompleteListener<TokenModel> onTaskCompleteListener) {
		super(context,request,onTaskCompleteListener);
	}

	@Override
	protected TokenModel praseJson(JSONObject json) throws Throwable {
		// optJSONObject yields null when items is missing, and that null is handed to TokenModel
		// as is.
		JSONObject jobj = json.optJSONObject("items");
		return new TokenModel(jobj);
	}
	

	public static final class GetUploadPhotosTokenRequest extends HuuhooRequest {
		/**
		 * 默认无需修改。
		 */
		public String imageExts;
		/**
		 * 默认无需修改。
		 */
		public int type;
		
		public GetUploadPhotosTokenRequest(String imageExts, int type){
			this.imageExts = imageExts;
			this.type = type;
		}
	}

}
