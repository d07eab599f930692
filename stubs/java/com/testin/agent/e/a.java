package com.testin.agent.e;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the crash SDK's record helpers (the SDK's code can't be had): making a record,
 * its JSON, and keeping it in the local store when it is not sent.
 */
public final class a {

	private a() {
	}

	/**
	 * A record of kind 10 (crash) or 11 (exception), made at g's report time.
	 */
	public static com.testin.agent.b.a a(Context context, int type, int kind, String tag, String text, String key) {
		return new com.testin.agent.b.a(context.getPackageName(), type, kind, tag, text, key, g.time);
	}

	/**
	 * Stores the record's message so a later report carries it.
	 */
	public static void a(Context context, com.testin.agent.b.a record) {
		boolean crash = record.kind == 10;
		new com.testin.agent.b.c(context).a(crash ? "submit" : "exception", (crash ? a(record) : b(record)).toString());
	}

	/**
	 * The JSON of a crash.
	 */
	public static JSONObject a(com.testin.agent.b.a record) {
		return json(record, "title");
	}

	/**
	 * The JSON of an exception; its text goes under "et", as d.logException sends it.
	 */
	public static JSONObject b(com.testin.agent.b.a record) {
		return json(record, "et");
	}

	private static JSONObject json(com.testin.agent.b.a record, String textName) {
		try {
			return new JSONObject().put("app", record.app).put("type", record.type).put("tag", record.tag)
					.put(textName, record.text).put("key", record.key).put("time", record.time);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
