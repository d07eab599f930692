package com.lorvalio.ysmplayer.recorder;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;
import com.lorvalio.ysmplayer.IFlySnapshotListener;

import java.io.IOException;
import java.util.List;

/**
 * Shows the camera's preview on the SurfaceView and, while recording, hands each preview frame
 * (NV21) to the receiver as Y, Cb and Cr planes: turned upright when wide-screen portrait mode is
 * on, mirrored for a front camera unless told not to, cropped to the wanted aspect ratio when
 * cropping is on and halved when asked. Rotations are in degrees. Errors go to the handler as
 * status messages of sender 1, type 3.
 */
public class FlyVideoRecorder implements IFlyVideoRecorderController, Camera.PreviewCallback {

	private static final String TAG = "FlyVideoRecorder";

	private final Handler messageHandler;
	protected final IFlyMediaCompressedDataReceiver receiver;
	private final SurfaceView surfaceView;

	private Camera camera = null;
	private int cameraId = -1;
	private boolean frontCamera = false;
	private int cameraOrientation = 0;

	private int wantedWidth = 320;
	private int wantedHeight = 240;
	private boolean cropOutput = false;
	private boolean wildScreenPortrait = false;
	protected int fps = 15;
	protected int bandwidth = 300 * 1000;
	private boolean scaleHalf = false;
	private boolean notMirrorFront = false;
	private int screenRotation = 0;
	private boolean useSimulatedRotation = false;
	private int simulatedRotation = 0;
	private String colorEffect = null;
	private IFlySnapshotListener snapshotListener = null;
	private volatile boolean snapshotWanted = false;
	private volatile boolean recording = false;

	// how the running preview maps to output frames, set by layout()
	private int previewWidth, previewHeight, turn, cropX, cropY, outWidth, outHeight;

	public FlyVideoRecorder(Handler handler, IFlyMediaCompressedDataReceiver receiver, SurfaceView surfaceView) {
		this.messageHandler = handler;
		this.receiver = receiver;
		this.surfaceView = surfaceView;
	}

	public boolean initVideoRecorder(int rotation) {
		screenRotation = rotation;
		return true;
	}

	public void destroyVideoRecorder() {
		stopRecording();
		stopPreview();
	}

	public void setCameraResolution(int width, int height, boolean crop, boolean wildScreenPortrait) {
		wantedWidth = width;
		wantedHeight = height;
		cropOutput = crop;
		this.wildScreenPortrait = wildScreenPortrait;
		layout(width, height);
	}

	public void setCameraFps(int fps) {
		this.fps = fps;
	}

	public void setBandwidth(int bandwidth) {
		this.bandwidth = bandwidth;
	}

	public void setScaleOutputSizeToHalf(boolean enable) {
		scaleHalf = enable;
		layout(previewWidth, previewHeight);
	}

	public void setNotMirrorFrontCamera(boolean notMirror) {
		notMirrorFront = notMirror;
	}

	/**
	 * Turns the preview at once; output frames follow from the next startPreview.
	 */
	public void setScreenRotation(int rotation) {
		screenRotation = rotation;
		if (camera != null)
			camera.setDisplayOrientation(displayOrientation());
	}

	public void setSimulatedScreenRotation(boolean enable, int rotation) {
		useSimulatedRotation = enable;
		simulatedRotation = rotation;
		if (camera != null)
			camera.setDisplayOrientation(displayOrientation());
	}

	public void setSnapshotListener(IFlySnapshotListener listener) {
		snapshotListener = listener;
	}

	public int getOutputFrameWidth() {
		return outWidth;
	}

	public int getOutputFrameHeight() {
		return outHeight;
	}

	public int getCameraId() {
		return cameraId;
	}

	/**
	 * False, with no error message, when the camera has no preview of the wanted size.
	 */
	public boolean startPreview(int cameraId) {
		stopPreview();
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			camera = Camera.open(cameraId);
			Camera.Parameters params = camera.getParameters();
			if (!hasSize(params.getSupportedPreviewSizes())) {
				Log.w(TAG, "camera " + cameraId + " has no preview of " + wantedWidth + "x" + wantedHeight);
				stopPreview();
				return false;
			}
			params.setPreviewSize(wantedWidth, wantedHeight);
			params.setPreviewFormat(ImageFormat.NV21);
			List<Integer> rates = params.getSupportedPreviewFrameRates();
			if (rates != null && rates.contains(fps))
				params.setPreviewFrameRate(fps);
			if (colorEffect != null)
				params.setColorEffect(colorEffect);
			camera.setParameters(params);
			this.cameraId = cameraId;
			frontCamera = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			cameraOrientation = info.orientation;
			layout(wantedWidth, wantedHeight);
			camera.setDisplayOrientation(displayOrientation());
			camera.setPreviewDisplay(surfaceView.getHolder());
			camera.setPreviewCallback(this);
			camera.startPreview();
			return true;
		} catch (IOException | RuntimeException e) {
			notifyError(-1, "camera " + cameraId + ": " + e);
			stopPreview();
			return false;
		}
	}

	public void stopPreview() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public boolean startRecording() {
		recording = camera != null;
		return recording;
	}

	public void stopRecording() {
		recording = false;
	}

	/**
	 * The next preview frame goes to the snapshot listener, as it came from the camera.
	 */
	public void takeSnapshot() {
		snapshotWanted = true;
	}

	public List<String> getSupportedColorEffects() {
		return camera != null ? camera.getParameters().getSupportedColorEffects() : null;
	}

	public void setColorEffect(String effect) {
		colorEffect = effect;
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			params.setColorEffect(effect);
			camera.setParameters(params);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (data == null || data.length < previewWidth * previewHeight * 3 / 2)
			return;
		if (snapshotWanted && snapshotListener != null) {
			snapshotWanted = false;
			snapshotListener.onImageArrived(new YuvImage(data.clone(), ImageFormat.NV21, previewWidth, previewHeight,
					null), rotation());
		}
		if (recording && receiver.canReceiveVideoData()) {
			int frame = previewWidth * previewHeight;
			byte[] y = new byte[outWidth * outHeight];
			byte[] cb = new byte[y.length / 4];
			byte[] cr = new byte[y.length / 4];
			for (int j = 0; j < outHeight; j++)
				for (int i = 0; i < outWidth; i++)
					y[j * outWidth + i] = data[sourceOf(i, j)];
			// NV21 keeps a V, U pair for each 2x2 block after the Y plane
			for (int j = 0; j < outHeight / 2; j++)
				for (int i = 0; i < outWidth / 2; i++) {
					int src = sourceOf(2 * i, 2 * j);
					int vu = frame + src / previewWidth / 2 * previewWidth + (src % previewWidth & ~1);
					cr[j * outWidth / 2 + i] = data[vu];
					cb[j * outWidth / 2 + i] = data[vu + 1];
				}
			onFrame(y, cb, cr, outWidth, outHeight);
		}
	}

	/**
	 * Hands a frame of the output size on; the hardware recorder encodes it instead.
	 */
	protected void onFrame(byte[] y, byte[] cb, byte[] cr, int width, int height) {
		receiver.onRecvVideoData(y, cb, cr, width, height);
	}

	protected void notifyError(int code, String text) {
		// sender 1: video recorder
		FlyMediaStatusMessage.postError(messageHandler, 1, code, text);
	}

	private boolean hasSize(List<Camera.Size> sizes) {
		if (sizes != null)
			for (Camera.Size size : sizes)
				if (size.width == wantedWidth && size.height == wantedHeight)
					return true;
		return false;
	}

	/**
	 * Clockwise degrees that turn a camera frame upright on the (possibly simulated) screen.
	 */
	private int rotation() {
		int screen = useSimulatedRotation ? simulatedRotation : screenRotation;
		return frontCamera ? (cameraOrientation + screen) % 360 : (cameraOrientation - screen + 360) % 360;
	}

	private int displayOrientation() {
		// a front camera's preview is mirrored, which turns it the other way
		return frontCamera ? (360 - rotation()) % 360 : rotation();
	}

	private void layout(int width, int height) {
		previewWidth = width;
		previewHeight = height;
		turn = wildScreenPortrait ? rotation() : 0;
		int turnedWidth = turn % 180 == 0 ? width : height;
		int turnedHeight = turn % 180 == 0 ? height : width;
		int w = turnedWidth, h = turnedHeight;
		if (cropOutput && wantedWidth > 0 && wantedHeight > 0) {
			if (w * wantedHeight > h * wantedWidth)
				w = h * wantedWidth / wantedHeight;
			else
				h = w * wantedHeight / wantedWidth;
		}
		cropX = (turnedWidth - w) / 2;
		cropY = (turnedHeight - h) / 2;
		outWidth = (scaleHalf ? w / 2 : w) & ~1;
		outHeight = (scaleHalf ? h / 2 : h) & ~1;
	}

	/**
	 * The preview's luma offset that output pixel (x, y) comes from.
	 */
	private int sourceOf(int x, int y) {
		int scale = scaleHalf ? 2 : 1;
		int u = x * scale + cropX, v = y * scale + cropY;
		if (frontCamera && !notMirrorFront)
			u = (turn % 180 == 0 ? previewWidth : previewHeight) - 1 - u;
		switch (turn) {
		case 90:
			return (previewHeight - 1 - u) * previewWidth + v;
		case 180:
			return (previewHeight - 1 - v) * previewWidth + previewWidth - 1 - u;
		case 270:
			return u * previewWidth + previewWidth - 1 - v;
		default:
			return v * previewWidth + u;
		}
	}
}
