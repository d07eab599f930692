package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Bugly crash-report SDK (an outside service, not rebuilt here): it keeps and
 * logs what the app hands it.
 */
public final class CrashReport {

	private static final String TAG = "CrashReport";

	public static String appId;
	public static final List<Throwable> posted = new ArrayList<Throwable>();

	private CrashReport() {
	}

	public static void initCrashReport(Context context, String appId, boolean isDebug) {
		CrashReport.appId = appId;
		Log.i(TAG, "init " + appId + " debug=" + isDebug);
	}

	public static void postCatchedException(Throwable throwable) {
		synchronized (posted) {
			posted.add(throwable);
		}
		Log.i(TAG, "posted " + throwable);
	}
}
