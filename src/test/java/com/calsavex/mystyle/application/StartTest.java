/*
 * Tests the application start-up on Robolectric against a local BoxServer: what MApplication sets
 * up for the main process, how LoadingActivity hands over to MainActivity or stays put on a server
 * error, how ActivityMgr tracks open activities, what the uncaught-exception handler does before
 * the process exits, and the free-space rule for the sdcard. setUp starts a fresh server, empties
 * Constants.SERVER_URLS and finishes activities left open by earlier tests, because both are
 * static and outlive a single test. tearDown stops the server.
 */
package com.calsavex.mystyle.application;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import com.calsavex.mystyle.TestHost;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.controller.RecordController;
import com.calsavex.mystyle.family.LoadingActivity;
import com.calsavex.mystyle.family.launcher.MainActivity;
import com.calsavex.mystyle.receiver.BoxBroadcastAction;
import com.calsavex.mystyle.service.HttpService;
import com.calsavex.stub.BoxServer;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private BoxServer server;
	private MApplication app;

	@Before
	public void setUp() throws Exception {
		server = TestHost.startServer();
		// Cleared so that the mediaUrl checked after loading can only have come from this test's
		// server.
		Constants.SERVER_URLS.clear();
		app = MApplication.getInstance();
		// ActivityMgr is a singleton, so activities from an earlier test would otherwise show up
		// in getCurrentActivity and finishActivitiesToMain.
		ActivityMgr.getInstance().finishActivities();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void applicationSetsUpTheMainProcess() {
		// MApplication itself is installed as the default uncaught-exception handler, and the
		// crash test calls it directly.
		assertSame(app, Thread.getDefaultUncaughtExceptionHandler());
		// not the box's own hardware: the family camera
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString("camera_id", null));
		// The first service the application starts is HttpService, and a receiver answers the
		// new-message broadcast action.
		assertEquals(HttpService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(BoxBroadcastAction.ACTION_NEW_KTV_BOX_MESSAGE)));
	}

	@Test
	public void startReachesMainActivityWithTheServerParameters() throws Exception {
		ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
		// LoadingActivity finishes itself once the server has answered, and only then is the
		// MainActivity intent queued.
		TestHost.await(() -> loading.get().isFinishing());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// mediaUrl is derived from the server's base URL, so a base URL B gives B + "/media/".
		assertEquals(server.getBaseUrl() + "/media/", Constants.SERVER_URLS.get("mediaUrl"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertSame(main, ActivityMgr.getInstance().getCurrentActivity());
	}

	@Test
	public void startWithAServerErrorStaysOnLoading() throws Exception {
		// REQUEST_URL points at a path the server answers with 404, which is the status shown in
		// the toast. LoadingActivity must then neither finish nor start MainActivity.
		Constants.REQUEST_URL = server.getBaseUrl() + "/missing";
		ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
		TestHost.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("加载失败：服务器错误(404)", ShadowToast.getTextOfLatestToast());
		assertFalse(loading.get().isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void activityManagerTracksWhatIsOpen() {
		// created first, MainActivity brings LoadingActivity back
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Idling the main looper runs the posted work that starts LoadingActivity again.
		shadowOf(Looper.getMainLooper()).idle();
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), restart.getComponent().getClassName());
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, restart).setup().get();
		assertSame(loading, ActivityMgr.getInstance().getCurrentActivity());

		// finishActivitiesToMain finishes the activities opened after MainActivity (here
		// LoadingActivity) and returns MainActivity, which is then the only one found by class.
		assertSame(main.get(), ActivityMgr.getInstance().finishActivitiesToMain());
		assertTrue(loading.isFinishing());
		assertFalse(main.get().isFinishing());
		assertNull(ActivityMgr.getInstance().getAcitivity(LoadingActivity.class));
		assertSame(main.get(), ActivityMgr.getInstance().getAcitivity(MainActivity.class));
	}

	@Test
	public void uncaughtExceptionStopsTheRecordingReportsAndExits() {
		RecordController.startSaveToFile(null);
		Throwable crash = new IllegalStateException("crash");
		// This SecurityManager turns System.exit into an exception, so the test survives the
		// handler's exit and can read its status. checkPermission allows everything so that
		// installing the manager and removing it again are not refused.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			app.uncaughtException(Thread.currentThread(), crash);
			fail("the process goes on");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removed in finally so that later tests run without the manager even when an
			// assertion fails.
			System.setSecurityManager(null);
		}
		// After the handler has run, the recording started above is stopped, the crash has been
		// posted to the crash reporter and the process has been killed, with exit status 0.
		assertFalse(RecordController.isSavingToFile());
		assertTrue(CrashReport.posted.contains(crash));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void sdcardNeedsOneHundredMegabytes() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(MApplication.isSdcardEnough());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String path = Environment.getExternalStorageDirectory().getPath();
		// registerStats takes total, free and available counts in blocks of 4096 bytes. 25600
		// blocks are 104857600 bytes, exactly 100 MB, which is the threshold; 25599 blocks are one
		// block short.
		ShadowStatFs.registerStats(path, 100000, 25599, 25599);
		assertFalse(MApplication.isSdcardEnough());
		ShadowStatFs.registerStats(path, 100000, 25600, 25600);
		assertTrue(MApplication.isSdcardEnough());
		shadowOf(Looper.getMainLooper()).idle();
		// A failing check posts its toast to the main looper, so the text is only there after
		// idling.
		assertEquals("sdcard至少需要100M空闲空间进行录音", ShadowToast.getTextOfLatestToast());
	}
}
