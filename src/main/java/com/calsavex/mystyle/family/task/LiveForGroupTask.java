/*
 * Starts or ends a group live broadcast and maps the reply into BaseBoxModel<GroupLiveCheck> with
 * Gson. One of two endpoints is chosen by the StartOrEnd value given to the constructor, which is
 * kept in a field and exposed by getStartOrEnd so whoever holds the task can read back which
 * action it performs. The nested request holds the group, the photo or video item and the topic.
 * Its liveid is not set by its constructor and is attached separately through setLiveid.
 */
package com.calsavex.mystyle.family.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavex.mystyle.abs.HuuhooRequest;
import com.calsavex.mystyle.abs.HuuhooTask;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.bean.GroupLiveCheck;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 
 * <pre>
 * 功能说明: 直播接口(开始或者结束)
 * </pre>
 */
public class LiveForGroupTask extends HuuhooTask<BaseBoxModel<GroupLiveCheck>> {
	
	public static final class LiveForGroupTaskRequest extends HuuhooRequest {
		/** 群组id */
		public String groupid;
		/**  直播类型：0-照片，1-视频 */
		public int liveType;
		/**  照片或者视频id */
		public String otherId;
		/**  名称id */
		public String liveid;
		/**  照片或者视频名称 */
		public String otherName;
		/**  照片或者视频描述 */
		public String otherRemark;
		/** 话题 */
		public String subject;
		/** 话题文字 */
		public String content;
		
		
		/**
		 * 
		 * @param groupid
		 * @param liveType
		 * @param otherId
		 * @param otherName
		 * @param otherRemark
		 * 
		 */
		public LiveForGroupTaskRequest(String groupid, int liveType, String otherId,
				String otherName, String otherRemark,String subject,String content) {
			
			this.groupid = groupid;
			this.liveType = liveType;
			this.otherId = otherId;
			this.otherName = otherName;
			this.otherRemark = otherRemark;
			this.subject = subject;
			this.content = content;
		}

		
		/**
		 * Lets the live id be attached after construction, since the constructor leaves liveid
		 * null.
		 */
		public void setLiveid(String liveid) {
			this.liveid = liveid;
		}
	}
	
	/**
	 * Set once in the constructor and read by getApiMethodName each time the endpoint is built.
	 */
	private GroupLiveCheck.StartOrEnd startOrEnd;
	
	public GroupLiveCheck.StartOrEnd getStartOrEnd() {
		return startOrEnd;
	}

	@Override
	protected String getApiMethodName() {
		// Starts as the empty string, so a StartOrEnd constant not handled by the switch yields an
		// empty path.
		String temp = "";
		switch(startOrEnd){
		case START:
			temp = "/groupHandler/startLiveForGroup";
			break;
		case END:
			temp = "/groupHandler/endLiveForGroup";
			break;
		}
		return temp;
	}

	/**
	 * <pre>
	 * 功能说明:开始/结束 直播
	 * </pre>
	 * @param context
	 * @param request
	 * @param onTaskCompleteListener
	 */
	public LiveForGroupTask(Context context, HuuhooRequest request,GroupLiveCheck.StartOrEnd startOrEnd, OnTaskCompleteListener<BaseBoxModel<GroupLiveCheck>> onTaskCompleteListener) {
		// The request parameter is typed as HuuhooRequest, so any request type is accepted;
		// startOrEnd is stored only after the base constructor returns.
		super(context, request, onTaskCompleteListener);
		this.startOrEnd = startOrEnd;
	}


	@Override
	protected BaseBoxModel<GroupLiveCheck> praseJson(JSONObject jsonObject)
			throws Throwable {
		// The TypeToken carries the GroupLiveCheck type argument through to Gson so the payload is
		// built as that class.
		BaseBoxModel<GroupLiveCheck> groupLiveCheck =new Gson().fromJson(jsonObject.toString(), new TypeToken<BaseBoxModel<GroupLiveCheck>>(){}.getType());
		return groupLiveCheck;
	}
	
	
}
