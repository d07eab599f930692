/*
 * One Handler bound to the main looper is made when the class loads; post queues work to run there
 * later.
 */
package com.obtazo.library.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public final class MainHandlerUtil {

	private static final Handler handler = new Handler(Looper.getMainLooper());

	private MainHandlerUtil() {
	}

	public static void post(Runnable runnable) {
		handler.post(runnable);
	}
}
