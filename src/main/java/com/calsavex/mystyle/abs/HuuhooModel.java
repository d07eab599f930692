package com.calsavex.mystyle.abs;

import com.obtazo.library.abs.AbsModel;

import org.json.JSONObject;

/**
 * A model with the server's or the table's id in uid.
 */
public class HuuhooModel extends AbsModel {

	private static final long serialVersionUID = 1L;

	public String uid;

	public HuuhooModel() {
	}

	public HuuhooModel(JSONObject json) {
		super(json);
		uid = json.optString("uid");
	}
}
