/*
 * Starts HttpService under Robolectric on a free port stored in the preferences, then fetches
 * recordings over real HTTP. A file present in the records directory is served with its bytes, and
 * an unknown name gets 404.
 */
package com.calsavex.mystyle.service;

import static org.junit.Assert.assertEquals;

import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.controller.RecordController;
import com.calsavex.mystyle.family.R;
import com.obtazo.library.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {

	@Test
	public void servesRecordingsByTheUploadedPath() throws Exception {
		int port;
		// Opening and closing a socket on port 0 finds a port that is free at this moment; the
		// service binds it once the socket is closed.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The port is stored as a string under the key named by R.string.http_port. It has to be
		// written before create, so that the service finds it when it starts.
		PreferencesUtil.writeString(MApplication.getInstance().getString(R.string.http_port), String.valueOf(port));
		File file = new File(RecordController.getRecordsDir(), "1500000000000.mp4");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "video".getBytes());
		ServiceController<HttpService> service = Robolectric.buildService(HttpService.class).create();
		try {
			String base = "http://127.0.0.1:" + port;
			HttpURLConnection found = (HttpURLConnection) new URL(base + "/" + file.getName()).openConnection();
			assertEquals("video", new String(found.getInputStream().readAllBytes()));
			HttpURLConnection missing = (HttpURLConnection) new URL(base + "/1.mp4").openConnection();
			assertEquals(404, missing.getResponseCode());
		} finally {
			service.destroy();
		}
	}
}
