package com.calsavex.mystyle.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.calsavex.mystyle.application.ActivityMgr;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.family.LoadingActivity;
import com.calsavex.mystyle.family.launcher.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a start (mvn -Pstart test): builds the launcher activity in Robolectric, runs the
 * main looper, builds each activity and service the app asks to start, and prints what came up.
 * The business-server stand-in must be running at the request_url setting.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(LoadingActivity.class).setup();
		long end = System.currentTimeMillis() + 20000;
		while (!(ActivityMgr.getInstance().getCurrentActivity() instanceof MainActivity)
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				System.out.println("service started: " + intent.getComponent().getClassName());
				Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()),
						intent).create().startCommand(0, 1);
			}
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				System.out.println("activity started: " + intent.getComponent().getClassName());
				Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()),
						intent).setup();
			}
			Thread.sleep(50);
		}
		System.out.println("resumed: " + ActivityMgr.getInstance().getCurrentActivity());
		System.out.println("SERVER_URLS: " + Constants.SERVER_URLS);
	}
}
