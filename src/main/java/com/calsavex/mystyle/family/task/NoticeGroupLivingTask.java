/*
 * Asks the server whether an RTMP connection may be started for a live item, sending its liveid
 * and otherId, and reduces the reply to a Boolean.
 */
package com.calsavex.mystyle.family.task;

import android.content.Context;

import com.calsavex.mystyle.abs.HuuhooRequest;
import com.calsavex.mystyle.abs.HuuhooTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 *@描叙：确定是否能够发起RTMP连接
 */
public final class NoticeGroupLivingTask extends HuuhooTask<Boolean> {
	public static final class NoticeGroupLivingTaskRequest extends HuuhooRequest{
		public String liveid;
		public String otherId;
		
		public NoticeGroupLivingTaskRequest(String liveid, String otherId){
			this.liveid = liveid;
			this.otherId = otherId;
		}
	}

	@Override
	protected String getApiMethodName() {
		return "/groupHandler/noticeGroupLiving";
	}
	
	public NoticeGroupLivingTask(Context context, HuuhooRequest request) {
		super(context,request);
	}
	
	public NoticeGroupLivingTask(Context context, HuuhooRequest request, OnTaskCompleteListener<Boolean> onTaskCompleteListener) {
		super(context,request,onTaskCompleteListener);
	}

	@Override
	protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
		boolean status;
		// The parameter is reused to point at the items object, so the status is read from inside
		// items, not from the top level.
		jsonObject = jsonObject.optJSONObject("items");
		// Here status "0" means yes, the reverse of the sibling tasks that treat "1" as success;
		// any other value, or a missing status read as the empty string, gives false.
		status = jsonObject.optString("status").equals("0");
		return status;
	}
	
}
