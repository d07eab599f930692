/*
 * Drives LivePublisherViewController through a MainActivity on the device that LiveTestBase sets
 * up. It covers starting from stored settings with the software encoder and then a hardware
 * encoder, switching cameras and rebuilding the recorder when the view size changes, falling back
 * to audio-only publishing, and RTMP publishing to a local ServerSocket with reconnects and
 * retries. Progress is read from MainActivity's log through logged(), and preview frames are
 * pushed with frame(). Preferences are written with setting() and placeType() before the start()
 * or refreshViewSize() call that should use them.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;

import com.calsavex.mystyle.TestHost;
import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.family.R;
import com.obtazo.library.util.PreferencesUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;

public class LivePublisherViewControllerTest extends LiveTestBase {

	@Test
	public void startsFromStoredSettingsWithSoftwareThenHardwareEncoder() throws Exception {
		start();
		assertTrue(LivePublisherViewController.isEngineRunning());
		// The stored settings open camera 0, the back-facing camera of LiveTestBase.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		TestHost.await(() -> logged("engineReady") == 1);
		// The snapshot is taken from the next preview frame, so a frame has to follow. Its 640x480
		// size with rotation 0 matches the frame that frame() delivers.
		controller.takeSnapshot();
		frame();
		TestHost.await(() -> logged("snapshot 640x480 rotate 0") == 1);
		// The first controller is destroyed so that the second start() builds a new one with the
		// hardware-encoder settings.
		controller.destroy();

		// a stand-in encoder that answers each frame with SPS, PPS and an IDR slice
		MediaFormat[] configured = new MediaFormat[1];
		// Registers a video/avc encoder with input and output buffers of 1 << 20 = 1048576 bytes.
		// onConfigured keeps the MediaFormat in configured[0], so the bit rate, frame rate and
		// width the controller asked for can be checked.
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
				new ShadowMediaCodec.CodecConfig.Codec() {
					@Override
					public void process(ByteBuffer in, ByteBuffer out) {
						out.put(new byte[] { 0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2, 0, 0, 1, 0x65, 3 });
					}

					@Override
					public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
						configured[0] = format;
					}
				}));
		setting(R.string.live_code_type, "hardware_encode");
		// The setting has the form bits per second, then frames per second: "800000,20" comes back
		// as KEY_BIT_RATE 800000 and KEY_FRAME_RATE 20.
		setting(R.string.live_bandwidth_and_fps, "800000,20");
		start();
		assertTrue(LivePublisherViewController.isEngineRunning());
		assertEquals(800000, configured[0].getInteger(MediaFormat.KEY_BIT_RATE));
		assertEquals(20, configured[0].getInteger(MediaFormat.KEY_FRAME_RATE));
		assertEquals(640, configured[0].getInteger(MediaFormat.KEY_WIDTH));
		shadowOf(Looper.getMainLooper()).idle();
		// The count is still the first controller's one, because the hardware path has not
		// reported ready before any frame reached the encoder.
		assertEquals(1, logged("engineReady"));
		// ready once the encoder has given its SPS and PPS
		frame();
		TestHost.await(() -> logged("engineReady") == 2);
	}

	@Test
	public void switchesCameraAndRefreshesViewSize() {
		start();
		// The switch goes from camera 0 to camera 1 and reopens the camera.
		controller.switchCamera();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(1, controller.getCameraId());

		Object recorder = controller.getRtmpRecorder();
		setting(R.string.live_camera_resolution, "640*360");
		controller.refreshViewSize();
		// Changing the resolution makes refreshViewSize build a new recorder instance.
		assertNotSame(recorder, controller.getRtmpRecorder());
		assertEquals(360, controller.height);
		// publishFullScreenWidth scales a height of 470 by the camera's aspect ratio with integer
		// division: 470 * 640 / 360 = 835.
		assertEquals(470 * 640 / 360, LivePublisherViewController.publishFullScreenWidth);

		// place type 2 takes the stored camera and its preview size nearest 640*480
		// (the rebuilt recorder went back to the stored camera 0)
		placeType(2);
		setting(R.string.camera_id, "1");
		controller.refreshViewSize();
		assertEquals(1, controller.getCameraId());
		// With place type 2 the chosen preview size is written back to the resolution preference.
		assertEquals("640*480", PreferencesUtil.readString(activity.getString(R.string.live_camera_resolution), null));
		assertEquals(480, controller.height);
		// With the same formula at 480 rows: 470 * 640 / 480 = 626.
		assertEquals(470 * 640 / 480, LivePublisherViewController.publishFullScreenWidth);

		// place type 3 with a camera that has no preview size: an error, and the size stays
		withoutPreviewSizes(2);
		placeType(3);
		setting(R.string.camera_id, "2");
		controller.refreshViewSize();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.camera_support_pre_size_not_found), ShadowToast.getTextOfLatestToast());
		// The height keeps the 480 from the previous refresh.
		assertEquals(480, controller.height);
	}

	@Test
	public void publishesOnlyAudioWhenTheCameraHasNoPreviewSize() throws Exception {
		withoutPreviewSizes(2);
		setting(R.string.camera_id, "2");
		start();
		// Without a preview size the controller switches to audio-only mode, but it still runs the
		// engine and reports ready.
		assertTrue(LivePublisherViewController.isAudioOnlyMode());
		assertTrue(LivePublisherViewController.isEngineRunning());
		TestHost.await(() -> logged("engineReady") == 1);
	}

	@Test
	public void publishesAndReconnectsAfterADisconnect() throws Exception {
		start();
		// Bound to loopback on a free port, with a 10 s accept timeout, so a publish that never
		// connects fails the test instead of hanging it.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(10000);
			assertTrue(controller.getRtmpRecorder().startPublish("rtmp://127.0.0.1:" + server.getLocalPort() + "/live/room1"));
			Socket peer = server.accept();
			// The first line the peer reads is the stream path from the URL, live/room1.
			assertEquals("live/room1", firstLine(peer));
			TestHost.await(() -> logged("publishStart") == 1);

			// Closing the peer drops the connection. Each pass then advances main-looper time by 3
			// s until a second publishStart is logged, and the server accepts a new connection
			// with the same path.
			peer.close();
			TestHost.await(() -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
				return logged("publishStart") == 2;
			});
			assertEquals("live/room1", firstLine(server.accept()));
		}
	}

	@Test
	public void retriesARefusedPublishOncePerError() throws Exception {
		start();
		int port;
		// Opening a socket and closing it again yields a local port with nothing listening, so the
		// publish connection is refused.
		try (ServerSocket closed = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			port = closed.getLocalPort();
		}
		controller.getRtmpRecorder().startPublish("rtmp://127.0.0.1:" + port + "/live/room1");
		shadowOf(Looper.getMainLooper()).idle();
		// Each 3 s of main-looper time brings exactly one more publishError, so the count runs 1,
		// 2, 3 in step with the retries.
		for (int errors = 1; errors <= 3; errors++) {
			assertEquals(errors, logged("publishError"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		}
	}

	/**
	 * Reads one UTF-8 line from the socket and waits up to 10 s for it.
	 */
	private static String firstLine(Socket socket) throws Exception {
		socket.setSoTimeout(10000);
		return new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
	}

	private static void placeType(int type) {
		// place_type is stored as an int in the default preferences, unlike the string values that
		// setting() writes.
		PreferenceManager.getDefaultSharedPreferences(MApplication.getInstance()).edit().putInt("place_type", type).commit();
	}

	private static void withoutPreviewSizes(int cameraId) {
		// Empties the supported preview sizes reported for this camera id. The camera is released
		// afterwards so the controller can open it.
		Camera camera = Camera.open(cameraId);
		shadowOf(camera.getParameters()).initSupportedPreviewSizes();
		camera.release();
	}
}
