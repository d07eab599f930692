package com.lorvalio.ysmplayer.recorder;

import com.lorvalio.ysmplayer.IFlySnapshotListener;

import java.util.List;

/**
 * A camera recorder as FlyRtmpRecorder2 drives it.
 */
public interface IFlyVideoRecorderController {

	boolean initVideoRecorder(int rotation);

	void destroyVideoRecorder();

	void setCameraResolution(int width, int height, boolean crop, boolean wildScreenPortrait);

	void setCameraFps(int fps);

	void setBandwidth(int bandwidth);

	void setScaleOutputSizeToHalf(boolean enable);

	void setNotMirrorFrontCamera(boolean notMirror);

	void setScreenRotation(int rotation);

	void setSimulatedScreenRotation(boolean enable, int rotation);

	void setSnapshotListener(IFlySnapshotListener listener);

	int getOutputFrameWidth();

	int getOutputFrameHeight();

	int getCameraId();

	boolean startPreview(int cameraId);

	void stopPreview();

	boolean startRecording();

	void stopRecording();

	void takeSnapshot();

	List<String> getSupportedColorEffects();

	void setColorEffect(String effect);
}
