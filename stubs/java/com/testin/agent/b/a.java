package com.testin.agent.b;

/**
 * Stand-in for the crash SDK's report record (the SDK's code can't be had): one report, of kind 10
 * (a crash, sent as "submit") or 11 (an exception reported on the side, sent as "exception").
 */
public class a {
	public final String app;
	public final int type;
	public final int kind;
	public final String tag;
	public final String text;
	public final String key;
	public final long time;

	public a(String app, int type, int kind, String tag, String text, String key, long time) {
		this.app = app;
		this.type = type;
		this.kind = kind;
		this.tag = tag;
		this.text = text;
		this.key = key;
		this.time = time;
	}

	/**
	 * The kind, as text.
	 */
	public String c() {
		return String.valueOf(kind);
	}
}
