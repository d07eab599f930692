/*
 * Extends org.json's JSONObject so that nested lookups return MyJSONObject and MyJSONArray, and
 * string parsing goes through MyJSONTokener. The typed getters only cast the parent's result, so a
 * plain JSONObject or JSONArray stored as a value makes them throw ClassCastException.
 */
package com.obtazo.library.json;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MyJSONObject extends JSONObject {

	public MyJSONObject() {
		super();
	}

	public MyJSONObject(Map<?, ?> copyFrom) {
		super(copyFrom);
	}

	public MyJSONObject(MyJSONTokener readFrom) throws JSONException {
		super(readFrom);
	}

	public MyJSONObject(String json) throws JSONException {
		this(new MyJSONTokener(json));
	}

	public MyJSONObject(JSONObject copyFrom, String[] names) throws JSONException {
		super(copyFrom, names);
	}

	@Override
	public String optString(String key, String fallback) {
		// isNull is true both for an absent key and for an explicit JSON null, so either case
		// returns fallback instead of being handed to the parent's string conversion.
		return isNull(key) ? fallback : super.optString(key, fallback);
	}

	@Override
	public MyJSONObject getJSONObject(String key) throws JSONException {
		return (MyJSONObject) super.getJSONObject(key);
	}

	@Override
	public MyJSONObject optJSONObject(String key) {
		return (MyJSONObject) super.optJSONObject(key);
	}

	@Override
	public MyJSONArray getJSONArray(String key) throws JSONException {
		return (MyJSONArray) super.getJSONArray(key);
	}

	@Override
	public MyJSONArray optJSONArray(String key) {
		return (MyJSONArray) super.optJSONArray(key);
	}

}
