package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng analytics SDK (an outside service, not rebuilt here): it keeps and logs
 * what the app hands it.
 */
public final class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	public static boolean catchUncaughtExceptions = true;
	public static int killProcessCalls = 0;

	private MobclickAgent() {
	}

	public static void setCatchUncaughtExceptions(boolean enable) {
		catchUncaughtExceptions = enable;
		Log.i(TAG, "catch uncaught exceptions: " + enable);
	}

	public static void onKillProcess(Context context) {
		killProcessCalls++;
		Log.i(TAG, "kill process");
	}
}
