/*
 * Model for one album photo, filled from a server JSON object.
 */
package com.calsavex.mystyle.bean;

import com.obtazo.library.abs.AbsModel;

import org.json.JSONObject;

public class Photo extends AbsModel {
	
	public String uid;

	/**
	 * 相册id
	 */
	public String photoAlbumId;

	/**
	 * 照片路径
	 */
	public String photoPath;

	/**
	 * 审核状态
	 */
	public String auditStatus;

	public long commentCount;

	public long shareCount;

	public long browseCount;

	public long giftCount;

	/**
	 * 是否置顶(0：否，1：是)
	 */
	public int isTop;

	/**
	 * 头像标识(0:非头像，1：头像)
	 */
	public int isHeadImg;

	public long praiseCount;
	
	public boolean isSelected;

	/**
	 * Missing string keys become "" and missing counters or flags become 0. isSelected is never
	 * read from JSON, so it stays false until set.
	 */
	public Photo(JSONObject json) {
		super(json);
		uid = json.optString("uid");
		photoAlbumId = json.optString("photoAlbumId");
		photoPath = json.optString("photoPath");
		auditStatus = json.optString("auditStatus");
		commentCount = json.optLong("commentCount", 0);
		shareCount = json.optLong("shareCount", 0);
		browseCount = json.optLong("browseCount", 0);
		giftCount = json.optLong("giftCount", 0);
		isTop = json.optInt("isTop", 0);
		isHeadImg = json.optInt("isHeadImg", 0);
		praiseCount = json.optLong("praiseCount", 0);
	}

	/**
	 * Leaves every field at its Java default, with null strings and zero counts.
	 */
	public Photo() {
	}

}
