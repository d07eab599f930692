/*
 * Builds a store from its JSON: the base constructors read uid, then optString fills name and
 * pinyin.
 */
package com.calsavex.mystyle.bean;

import com.calsavex.mystyle.abs.HuuhooModel;

import org.json.JSONObject;

/**
 * A KTV store.
 */
public class KtvInfo extends HuuhooModel {

	private static final long serialVersionUID = 1L;

	public String name;

	public String pinyin;

	public KtvInfo(JSONObject json) {
		super(json);
		name = json.optString("name");
		pinyin = json.optString("pinyin");
	}
}
