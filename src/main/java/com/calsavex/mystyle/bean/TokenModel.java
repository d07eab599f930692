package com.calsavex.mystyle.bean;

import com.obtazo.library.abs.AbsModel;

import org.json.JSONObject;

/**
 * A token for uploading photos to the cloud store.
 */
public class TokenModel extends AbsModel {

	private static final long serialVersionUID = 1L;

	public String token;

	public TokenModel(JSONObject json) {
		super(json);
		token = json.optString("token");
	}
}
