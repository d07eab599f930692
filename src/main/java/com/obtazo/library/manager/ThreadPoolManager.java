package com.obtazo.library.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPoolManager {

	private static final ExecutorService imagePool = Executors.newFixedThreadPool(3);

	private ThreadPoolManager() {
	}

	/**
	 * Runs image work on the image pool's threads.
	 */
	public static void imageExecute(Runnable runnable) {
		imagePool.execute(runnable);
	}
}
