package com.huuhoo.lib.chat.message;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A command to the box, sent as a chat message whose body is JSON with an int "type".
 */
public class TVBoxMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int type;

	public TVBoxMessage(String body) throws JSONException {
		type = new JSONObject(body).getInt("type");
	}

	public int getType() {
		return type;
	}
}
