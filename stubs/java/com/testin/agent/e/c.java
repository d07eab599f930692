package com.testin.agent.e;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.testin.agent.a.h;

/**
 * Stand-in for the crash SDK's network helpers (the SDK's code can't be had): whether a network
 * is up, and the report server's addresses.
 */
public final class c {

	private c() {
	}

	/**
	 * True while a network is connected.
	 */
	public static boolean a(Context context) {
		NetworkInfo info = network(context);
		return info != null && info.isConnected();
	}

	static NetworkInfo network(Context context) {
		return context == null ? null
				: ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	/**
	 * The report server's address (setting "server") followed by path.
	 */
	public static String a(String path) {
		String server = d.SERVER;
		if (h.b != null) {
			server = d.a(h.b).getString("server", server);
		}
		return server + path;
	}
}
