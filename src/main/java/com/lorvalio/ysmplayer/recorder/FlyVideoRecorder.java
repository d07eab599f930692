package com.lorvalio.ysmplayer.recorder;

import android.os.Handler;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.IFlySnapshotListener;

import java.util.List;

// PLACEHOLDER [F]
public class FlyVideoRecorder implements IFlyVideoRecorderController {

	public FlyVideoRecorder(Handler handler, IFlyMediaCompressedDataReceiver receiver, SurfaceView surfaceView) {
	}

	public boolean initVideoRecorder(int rotation) { return true; }
	public void destroyVideoRecorder() {}
	public void setCameraResolution(int width, int height, boolean crop, boolean wildScreenPortrait) {}
	public void setCameraFps(int fps) {}
	public void setBandwidth(int bandwidth) {}
	public void setScaleOutputSizeToHalf(boolean enable) {}
	public void setNotMirrorFrontCamera(boolean notMirror) {}
	public void setScreenRotation(int rotation) {}
	public void setSimulatedScreenRotation(boolean enable, int rotation) {}
	public void setSnapshotListener(IFlySnapshotListener listener) {}
	public int getOutputFrameWidth() { return 0; }
	public int getOutputFrameHeight() { return 0; }
	public int getCameraId() { return 0; }
	public boolean startPreview(int cameraId) { return true; }
	public void stopPreview() {}
	public boolean startRecording() { return true; }
	public void stopRecording() {}
	public void takeSnapshot() {}
	public List<String> getSupportedColorEffects() { return null; }
	public void setColorEffect(String effect) {}
}
