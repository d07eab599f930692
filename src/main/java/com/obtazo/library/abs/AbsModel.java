package com.obtazo.library.abs;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Base of every model. Subclasses read their own fields from the JSON they are built from.
 */
public class AbsModel implements Serializable {

	private static final long serialVersionUID = 1L;

	public AbsModel() {
	}

	public AbsModel(JSONObject json) {
	}
}
