package com.testin.agent.e;

import android.net.ConnectivityManager;

import com.testin.agent.a.h;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the crash SDK's general helpers (the SDK's code can't be had): the wifi check, the
 * text of a throwable and the time of the report being made.
 */
public final class g {

	/** The time of the report being made, in ms; records take it. */
	static long time = System.currentTimeMillis();

	private g() {
	}

	/**
	 * True while the connected network is wifi.
	 */
	public static boolean h() {
		return c.a(h.b) && c.network(h.b).getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * The throwable's stack trace.
	 */
	public static String a(Throwable t) {
		StringWriter text = new StringWriter();
		t.printStackTrace(new PrintWriter(text));
		return text.toString();
	}

	/**
	 * Sets the time of the report being made; null is now.
	 */
	public static void a(Long time) {
		g.time = time == null ? System.currentTimeMillis() : time;
	}
}
