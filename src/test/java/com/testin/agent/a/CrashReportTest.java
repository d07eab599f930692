/*
 * Tests crash reporting against the stub BoxServer, whose /cpi/crash endpoint records each post
 * with its action and body. setUp gives h.b the application context and clears the static instance
 * field behind d.getInstance through reflection, so each test gets a new instance. It also points
 * the stored server setting at the stub and stores one older record. The tests check that the
 * report is sent before the previous default handler runs, that records stay stored when the
 * server answers with another en, and that reportAsync posts with action submore.
 */
package com.testin.agent.a;

import static org.junit.Assert.*;

import android.content.Context;

import com.calsavex.mystyle.TestHost;
import com.calsavex.stub.BoxServer;
import com.sun.net.httpserver.HttpServer;
import com.testin.agent.b.c;
import com.testin.agent.e.a;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	private Context app;
	private BoxServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// h reads its settings through this context; without it, isReportOnlyWifi answers false.
		h.b = app;
		Field instance = d.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Nulling the static field drops any instance left by an earlier test, so getInstance
		// builds a new one.
		instance.set(null, null);
		server = new BoxServer(0, new File("stubs/server/data"));
		server.start();
		pointAt(server.getBaseUrl());
		// a record an earlier report could not send
		a.a(app, a.a(app, 0, 11, "", "older", ""));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void pointAt(String base) {
		com.testin.agent.e.d.a(app).edit().putString("server", base).commit();
	}

	private static JSONObject data(JSONObject message) throws Exception {
		return message.getJSONObject("data");
	}

	@Test
	public void crashIsReportedBeforeThePreviousHandlerGetsIt() throws Exception {
		final List<Integer> reportsSeen = new ArrayList<Integer>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The replacement handler records how many crash posts the server had seen when it was
		// called. A result of exactly one entry, 1, proves it ran once and only after the report
		// was sent.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> reportsSeen.add(server.received("/cpi/crash").size()));
		try {
			d.getInstance(app).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(List.of(1), reportsSeen);
		JSONArray sent = new JSONArray(server.received("/cpi/crash").get(0).get("body"));
		assertEquals("submit", sent.getJSONObject(0).getString("type"));
		assertTrue(data(sent.getJSONObject(0)).getString("title").contains("boom"));
		// the stored record went along, and en 0 removed it
		assertEquals("older", data(sent.getJSONObject(1)).getString("et"));
		assertNull(new c(app).b());
	}

	@Test
	public void answerWithAnotherEnKeepsTheRecordsStored() throws Exception {
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		refusing.createContext("/cpi/crash", exchange -> {
			// Answers every crash post with status 200 and en 3.
			byte[] answer = "{\"en\": 3}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		refusing.start();
		pointAt("http://127.0.0.1:" + refusing.getAddress().getPort());
		try {
			d.getInstance(app).reportSync(0, "crash text", "");
		} finally {
			refusing.stop(0);
		}
		// the new record first: the older one counts a failed try
		c store = new c(app);
		assertEquals("crash text", data(store.b().a()).getString("title"));
		store.a(-1);
		assertEquals("older", data(store.b().a()).getString("et"));
	}

	@Test
	public void reportAsyncSendsAnException() throws Exception {
		d.getInstance(app).reportAsync(1, "side", "");
		// reportAsync can return before its post is made, so the test waits until the server has
		// recorded one.
		TestHost.await(() -> !server.received("/cpi/crash").isEmpty());
		Map<String, String> got = server.received("/cpi/crash").get(0);
		assertEquals("submore", got.get("action"));
		JSONObject sent = new JSONArray(got.get("body")).getJSONObject(0);
		assertEquals("exception", sent.getString("type"));
		assertEquals("side", data(sent).getString("et"));
	}
}
