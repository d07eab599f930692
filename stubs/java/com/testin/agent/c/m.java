package com.testin.agent.c;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the crash SDK's message (the SDK's code can't be had): the JSON sent for one
 * record, {"type": kind, "data": the record's JSON}.
 */
public class m {

	private final JSONObject json = new JSONObject();

	public void a(String kind) {
		put("type", kind);
	}

	public void b(Object data) {
		put("data", data);
	}

	public JSONObject a() {
		return json;
	}

	private void put(String name, Object value) {
		try {
			json.put(name, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
