package com.testin.agent.e;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the crash SDK's settings (the SDK's code can't be had), kept in the
 * SharedPreferences "testin_agent".
 */
public final class d {

	/** The report server when the setting "server" is not set: this machine. */
	static final String SERVER = "http://127.0.0.1:8090";

	private d() {
	}

	public static SharedPreferences a(Context context) {
		return context.getSharedPreferences("testin_agent", Context.MODE_PRIVATE);
	}

	/**
	 * The report mode ("reportMode"): 0 sends a crash at once, 1 only stores it.
	 */
	public static int b(Context context) {
		return a(context).getInt("reportMode", 0);
	}

	/**
	 * How long a report may take, in ms ("reportTimeout").
	 */
	public static int j(Context context) {
		return a(context).getInt("reportTimeout", 30000);
	}
}
