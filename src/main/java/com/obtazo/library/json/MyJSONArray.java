/*
 * Extends org.json's JSONArray so that nested lookups return MyJSONArray and MyJSONObject
 * directly, and so that string parsing goes through MyJSONTokener. Each typed getter only casts
 * the parent's result, so a plain JSONArray or JSONObject stored as an element makes the cast
 * throw ClassCastException.
 */
package com.obtazo.library.json;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public final class MyJSONArray extends JSONArray {

	public MyJSONArray() {
		super();
	}

	public MyJSONArray(Collection<?> copyFrom) {
		super(copyFrom);
	}

	public MyJSONArray(MyJSONTokener readFrom) throws JSONException {
		super(readFrom);
	}

	public MyJSONArray(String json) throws JSONException {
		this(new MyJSONTokener(json));
	}

	@Override
	public MyJSONArray getJSONArray(int index) throws JSONException {
		return (MyJSONArray) super.getJSONArray(index);
	}

	@Override
	public MyJSONArray optJSONArray(int index) {
		// The parent returns null for a missing or mismatched element, and casting null succeeds,
		// so this yields null instead of throwing.
		return (MyJSONArray) super.optJSONArray(index);
	}

	@Override
	public MyJSONObject getJSONObject(int index) throws JSONException {
		return (MyJSONObject) super.getJSONObject(index);
	}

	@Override
	public MyJSONObject optJSONObject(int index) {
		return (MyJSONObject) super.optJSONObject(index);
	}

}
