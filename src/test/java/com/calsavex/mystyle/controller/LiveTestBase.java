/*
 * Shared base for the live tests. Before each test it registers two cameras and a microphone
 * source; start() builds a MainActivity and keeps its LivePublisherViewController; after each test
 * that controller is destroyed. Subclasses write preferences with setting(), feed preview frames
 * with frame() and count MainActivity log lines with logged() to follow the engine.
 */
package com.calsavex.mystyle.controller;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.family.launcher.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A box with a back camera 0 and a front camera 1 whose microphone hears a constant SAMPLE;
 * MainActivity starts the live preview as on the box.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LiveTestBase {

	static final short SAMPLE = 1000;

	MainActivity activity;
	LivePublisherViewController controller;

	@Before
	public void setUpDevice() {
		// facing takes the id: camera 0 is CAMERA_FACING_BACK (0) and camera 1 is
		// CAMERA_FACING_FRONT (1).
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Fills the buffer with 16-bit little-endian samples, low byte first: SAMPLE 1000
				// is 0x03E8, which gives the bytes E8 03 for each sample. An odd trailing byte is
				// left as it is. Returning size reports the whole request as read.
				for (int i = offset; i + 1 < offset + size; i += 2) {
					data[i] = (byte) SAMPLE;
					data[i + 1] = (byte) (SAMPLE >> 8);
				}
				return size;
			}
		});
	}

	@After
	public void tearDownDevice() {
		if (controller != null) {
			// Only tests that called start() have a controller to destroy.
			controller.destroy();
		}
	}

	void start() {
		// create() alone already gives the activity its livePublisherViewController.
		activity = Robolectric.buildActivity(MainActivity.class).create().get();
		controller = activity.livePublisherViewController;
	}

	void setting(int key, String value) {
		PreferenceManager.getDefaultSharedPreferences(MApplication.getInstance()).edit()
				.putString(MApplication.getInstance().getString(key), value).commit();
	}

	/** The camera delivers one grey 640x480 preview frame. */
	void frame() {
		// The recorder's videoRecorder and its camera are read by reflection. 640*480*3/2 = 460800
		// bytes is one NV21 frame, and 0x80 in every byte gives mid grey with neutral chroma.
		Object video = ReflectionHelpers.getField(controller.getRtmpRecorder(), "videoRecorder");
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		java.util.Arrays.fill(nv21, (byte) 0x80);
		shadowOf((Camera) ReflectionHelpers.getField(video, "camera")).invokePreviewCallback(nv21);
	}

	/** How often MainActivity logged a message starting with text. */
	long logged(String text) {
		// Matches entries under the MainActivity tag by prefix, so "engineReady" also counts
		// longer messages that start with it.
		return ShadowLog.getLogsForTag("MainActivity").stream().filter(l -> l.msg.startsWith(text)).count();
	}
}
