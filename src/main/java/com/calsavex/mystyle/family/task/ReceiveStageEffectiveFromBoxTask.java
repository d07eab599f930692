/*
 * Sends a stage effect for a song-request box to the server, such as background music, a
 * background image, a welcome text or a song-skip effect. The request names it by effect id, box
 * id and a charset giving the kind. The endpoint is a relative path and needRestart is set in
 * init, and the reply is reduced to whether status is "1".
 */
package com.calsavex.mystyle.family.task;

import android.content.Context;

import com.calsavex.mystyle.abs.HuuhooRequest;
import com.calsavex.mystyle.abs.HuuhooTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 *@描叙：CIMS服务上传自己设置的背景
 */
public class ReceiveStageEffectiveFromBoxTask extends HuuhooTask<Boolean> {

	@Override
	protected String getApiMethodName() {
		return "/propHandler/receiveStageEffectiveFromBox";
	}
	public ReceiveStageEffectiveFromBoxTask(Context context, HuuhooRequest request) {
		super(context,request);
	}
	public ReceiveStageEffectiveFromBoxTask(Context context, HuuhooRequest request,OnTaskCompleteListener<Boolean> onTaskCompleteListener) {
		super(context,request,onTaskCompleteListener);
	}
	@Override
	protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
		// optString returns the empty string for a missing status, which differs from "1" and
		// gives false.
		String status=jsonObject.optJSONObject("items").optString("status");
		return status.equals("1");
	}
	@Override
	protected void init() {
		needRestart =true;
	}
	
	public static class ReceiveStageEffectiveFromBoxRequest extends HuuhooRequest {

		private static final long serialVersionUID = 4213082947743650512L;
		/**  效果ID  */
		public String effectiveId;
		/**  点播机id  */
		public String boxId;
		/**  字符集bgMusic ---背景音乐 background---背景图wel_effective ---欢迎语songCancel ---切歌text ---自定义文字 */
		public String charset;
		
		/**
		 * @param boxId 下载的盒子id
		 * @param effectiveId 效果ID
		 * @param charset 上传的类型普通的欢迎语、切歌
		 */
		public ReceiveStageEffectiveFromBoxRequest(String boxId, String effectiveId, String charset){
			// The constructor takes boxId, effectiveId, charset in that order, unlike the field
			// order; (box, eff, "bgMusic") stores box as boxId and eff as effectiveId.
			this.boxId = boxId;
			this.charset = charset;
			this.effectiveId  = effectiveId;
		}
		
	}
}
