package com.calsavex.mystyle;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calsavex.mystyle.bean.Record;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.dbhelper.RecordDbHelper;
import com.calsavex.stub.BoxServer;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part in tests: the business-server stand-in, and waiting on background work.
 */
public final class TestHost {

	private TestHost() {
	}

	/**
	 * Starts the stand-in on a free port and points the app at it, as LoadingActivity would.
	 */
	public static BoxServer startServer() throws Exception {
		BoxServer server = new BoxServer(0, new File("stubs/server/data"));
		server.start();
		String base = server.getBaseUrl();
		Constants.REQUEST_URL = base;
		Constants.SERVER_URLS.put("appServer", base);
		Constants.SERVER_URLS.put("mediaUrl", base + "/media/");
		Constants.SERVER_URLS.put("imageCutCmd", "imageView2/1/w/");
		return server;
	}

	/**
	 * Runs the main looper until condition holds; fails after ten seconds.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(10);
		}
	}

	/**
	 * The Record rows, as RecordController reads them.
	 */
	public static List<Record> records() {
		RecordDbHelper helper = new RecordDbHelper();
		try {
			return helper.query();
		} finally {
			helper.close();
		}
	}
}
