/*
 * Drives a live camera-and-microphone stream by building a video recorder, an audio recorder and
 * an RTMP publisher that share one Handler, so their status messages reach handleMessage on the
 * thread that created this object. Callers set options first, then call initRecorder, startEngine
 * and startPublish in that order. Most options are read only by initRecorder, so changing them
 * later has no effect until the next init. startEngine starts preview and recording, while the
 * video codec is set up only when an encoder-ready message arrives. handleMessage turns publisher
 * messages into callbacks and schedules reconnects after a stop or an early error.
 */
package com.lorvalio.ysmplayer;

import android.app.Activity;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.recorder.FlyAudioRecorder;
import com.lorvalio.ysmplayer.recorder.FlyRtmpPublisher2;
import com.lorvalio.ysmplayer.recorder.FlyVideoRecorder;
import com.lorvalio.ysmplayer.recorder.FlyVideoRecorderHardware;
import com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorder;
import com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorderHardware;
import com.lorvalio.ysmplayer.recorder.IFlyVideoRecorderController;

import java.util.List;

public class FlyRtmpRecorder2 implements Handler.Callback, IFlySnapshotListener{
	
	// for log
	private static final String TAG = FlyRtmpRecorder2.class.getName();

	// for constant values
	private static final int MESSAGE_RECONNECT_PUBLISHER = 0xff01;
	private static final int MESSAGE_SNAPSHOT_ARRIVED = 0xff02;
	/**
	 * Fallback preview size, tried once by startPreview when the wanted size fails.
	 */
	private static final int OPTIONAL_CAMERA_WIDTH = 640;
	private static final int OPTIONAL_CAMERA_HEIGHT = 480;
	/**
	 * Serve only as the initial wanted preview size, until setCustomPreviewResolution replaces it.
	 */
	private static final int OUTPUT_VIDEO_WIDTH = 320;
	private static final int OUTPUT_VIDEO_HEIGHT = 240;
	
	// for logic variables
	private boolean engineRunning = false;
	/**
	 * Read both when a reconnect is scheduled and again when the delayed reconnect message fires.
	 */
	private boolean isReconnectNeed = false;
	/**
	 * True from the publisher's start message until its stop message, and reset by startPublish;
	 * it decides whether an error schedules a reconnect.
	 */
	private boolean isPublisherStarted = false;
	
	// for important instances
	private IFlyVideoRecorderController videoRecorder = null;
	private FlyAudioRecorder audioRecorder = null;
	private FlyRtmpPublisher2 rtmpPublisher = null;
	
	// for Android SDK
	private SurfaceView surfaceView = null;
	private Activity activity = null;
	
	// for Camera
	private int wantedCameraPreviewWidth = OUTPUT_VIDEO_WIDTH;
	private int wantedCameraPreviewHeight = OUTPUT_VIDEO_HEIGHT;
	/**
	 * -1 means no camera has been chosen yet, and startEngine then uses camera 0.
	 */
	private int currentCameraId = -1;
	
	// for recorder parameters
	private int videoFps = 24;
	private int screenRotation = 0;
	private boolean useSimulatedScreenRotation = false;
	private int simulatedScreenRotation = 0;
	/**
	 * Read only by initRecorder, which passes it unchanged to the video recorder.
	 */
	private int bandwidth = 300*1000;
	private boolean useHardwareEncodeOnVideo = true;
	private boolean useAudioOnlyMode = false;
	private boolean enableGPUFilter = false;
	private boolean wildScreenModePortrait = false;
	private boolean scaleOutputSizeToHalf = false;
	private boolean cropOutputImage = false;
	private boolean doNotMirrorFrontCamera = false;
	private boolean audioMute = false;
	private boolean videoMute = false;
	private boolean savingFilePaused = false;
	/**
	 * Replaced in initRecorder by FlyMediaUtils.findBestFitAudioSampeRate, and the fitted value is
	 * given to both the audio recorder and the publisher so they agree.
	 */
	private int audioSampleRate = 22050;
	private int audioBitrate = 64000;
	
	// for rtmp publishing
	private String rtmpUrl = null;
	
	// for snapshot image
	private YuvImage snapshotImage = null;
	/**
	 * Holds only the newest snapshot; see onImageArrived.
	 */
	private int snapshotImageRotation = 0;
	
	// for handler and messages
	private Handler messageHandler = null;
	
	// callbacks
	private IFlyMediaCallback2 statusCallback = null;
	private IFlySnapshotListener snapshotListener = null;
	
	// for methods definition
	public FlyRtmpRecorder2(SurfaceView sView, Activity activity) {
		// Handler(Callback) binds to the calling thread's Looper, so this object must be built on
		// a thread with a Looper, and every message below is handled on that thread.
		messageHandler = new Handler(this);
		surfaceView = sView;
		this.activity = activity;
		// The publisher is created first because the audio recorder, and later the video recorder,
		// are given it.
		rtmpPublisher = new FlyRtmpPublisher2(messageHandler);
		audioRecorder = new FlyAudioRecorder(messageHandler, rtmpPublisher);
	}
	
	public void setStatusCallback(IFlyMediaCallback2 cb) {
		this.statusCallback = cb;
	}
	
	public void setSnapshotListener(IFlySnapshotListener listener) {
		snapshotListener = listener;
	}
	
	/**
	 * Returns false when the video recorder's init fails, in which case no audio setup happens, or
	 * when either audio init fails. A new video recorder is built on each call with video enabled.
	 * Options that are off by default, such as half scale, no mirroring, simulated rotation, mutes
	 * and audio-only, are pushed only when true.
	 */
	public boolean initRecorder(int rotation) {
		boolean result = false;
		// below API 16 there is no hardware encoder: the software recorder and encoder are used
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
			useHardwareEncodeOnVideo = false;
		// Picks one of four recorder classes: hardware or software encoding, each with the GPU
		// filter on or off. In audio-only mode no video recorder is built here.
		if(isVideoEnabled()) {
			if(useHardwareEncodeOnVideo) {
				if(enableGPUFilter)
					videoRecorder = new GpuImageVideoRecorderHardware(messageHandler, activity, rtmpPublisher, surfaceView);
				else
					videoRecorder = new FlyVideoRecorderHardware(messageHandler, rtmpPublisher, surfaceView);
			} else {
				if(enableGPUFilter)
					videoRecorder = new GpuImageVideoRecorder(messageHandler, activity, rtmpPublisher, surfaceView);
				else
					videoRecorder = new FlyVideoRecorder(messageHandler, rtmpPublisher, surfaceView);
			}
			if(!videoRecorder.initVideoRecorder(rotation))
				return result;
		}

		audioSampleRate = FlyMediaUtils.findBestFitAudioSampeRate(audioSampleRate);
		// Because of &&, the publisher is not initialized when the audio recorder fails.
		if(audioRecorder.initRecorder(audioSampleRate) && rtmpPublisher.initPublisher(audioSampleRate)) {
			screenRotation = rotation;
			if(videoRecorder != null){
				videoRecorder.setCameraResolution(wantedCameraPreviewWidth, wantedCameraPreviewHeight, cropOutputImage, wildScreenModePortrait);
				videoRecorder.setCameraFps(videoFps);
				videoRecorder.setBandwidth(bandwidth);
				if(scaleOutputSizeToHalf)
					videoRecorder.setScaleOutputSizeToHalf(true);
				if(doNotMirrorFrontCamera)
					videoRecorder.setNotMirrorFrontCamera(doNotMirrorFrontCamera);
				if(useSimulatedScreenRotation)
					videoRecorder.setSimulatedScreenRotation(useSimulatedScreenRotation, simulatedScreenRotation);
				// Snapshots come back through onImageArrived below.
				videoRecorder.setSnapshotListener(this);
			}
			if(useHardwareEncodeOnVideo)
				rtmpPublisher.setHardwareEncoding(true);
			rtmpPublisher.setAudioBitrate(audioBitrate);
			if(audioMute)
				rtmpPublisher.muteAudio(audioMute);
			if(videoMute)
				rtmpPublisher.muteVideo(videoMute);
			if(useAudioOnlyMode)
				rtmpPublisher.setAudioOnlyMode(useAudioOnlyMode);
			result = true;
		}
		return result;
	}
	
	public void enableSoftwareFilter(boolean enable) {
		enableGPUFilter = enable;
	}
	
	public void setAutoReconnect(boolean enable) {
		isReconnectNeed = enable;
	}
	
	/**
	 * Stored only; used by the next initRecorder and by startPreview when the camera id changes.
	 */
	public void setCustomPreviewResolution(int width, int height, int bandwidth, int fps) {
		wantedCameraPreviewWidth = width;
		wantedCameraPreviewHeight = height;
		this.bandwidth = bandwidth;
		this.videoFps = fps;
	}
	
	public void setWildScreenPortraitMode(boolean wild) {
		wildScreenModePortrait = wild;
	}
	
	public void setScaleOutputSizeToHalf(boolean enable) {
		this.scaleOutputSizeToHalf = enable;
	}
	
	public void setDoNotMirrorFrontCamera(boolean doNotMirror) {
		this.doNotMirrorFrontCamera = doNotMirror;
	}
	
	public void setCropOutputImage(boolean enable) {
		this.cropOutputImage = enable;
	}
	
	public void setAudioRecorderSampleRate(int rate) {
		this.audioSampleRate = rate;
	}
	
	public void setAudioBitrate(int bitrate) {
		this.audioBitrate = bitrate;
	}
	
	public void setRecorderVolume(int volume) {
		audioRecorder.setVolume(volume);
	}
	
	/**
	 * Applied at once if a video recorder exists; initRecorder later overwrites this with its own
	 * argument.
	 */
	public void setScreenRotation(int rotation) {
		screenRotation = rotation;
		if(videoRecorder != null)
			videoRecorder.setScreenRotation(screenRotation);
	}
	
	public void setSimulatedScreenRotation(boolean enable, int rotation) {
		this.useSimulatedScreenRotation = enable;
		this.simulatedScreenRotation = rotation;
		if(videoRecorder != null)
			videoRecorder.setSimulatedScreenRotation(useSimulatedScreenRotation, simulatedScreenRotation);
	}
	
	/**
	 * Read by initRecorder, which forces it to false below API 16 whatever is set here.
	 */
	public void setHardwareEncode(boolean useHardware) {
		Log.w(TAG, "Hardware encode: " + useHardware);
		useHardwareEncodeOnVideo = useHardware;
	}
	
	public void setAudioOnly(boolean audioOnly) {
		Log.w(TAG, "Set audio only: " + audioOnly);
		useAudioOnlyMode = audioOnly;
	}
	
	public boolean isAudioOnlyMode() {
		return this.useAudioOnlyMode;
	}
	
	/**
	 * Takes effect on the publisher at once and is also reapplied by initRecorder when true.
	 */
	public void muteAudio(boolean mute) {
		audioMute = mute;
		rtmpPublisher.muteAudio(audioMute);
	}
	
	public void muteVideo(boolean mute) {
		videoMute = mute;
		rtmpPublisher.muteVideo(videoMute);
	}
	
	public boolean isVideoMute() {
		return this.videoMute;
	}
	
	public boolean isAudioMute() {
		return this.audioMute;
	}
	
	public void destroy() {
		if(rtmpPublisher != null)
			rtmpPublisher.destroyPublisher();
		if(videoRecorder != null)
			videoRecorder.destroyVideoRecorder();
	}
	
	private boolean isVideoEnabled() {
		return !useAudioOnlyMode;
	}
	
	public boolean isEngineRunning() {
		return engineRunning;
	}
	
	/**
	 * Returns true at once if the engine is already running. Every failure path clears
	 * engineRunning before returning false.
	 */
	public boolean startEngine() {
		if(engineRunning)
			return true;
		// Set before anything starts so that an encoder-ready message is acted on, and so that
		// stopEngine on the audio-failure path actually runs its cleanup.
		engineRunning = true;
		
		if(currentCameraId < 0)
			currentCameraId = 0;
		// In audio-only mode preview is skipped, and with no video recorder the publisher gets a
		// 0x0 video size.
		if(!isVideoEnabled() || startPreview(currentCameraId)) {
			if(videoRecorder != null)
				rtmpPublisher.setCodecInfo(-1, -1, videoRecorder.getOutputFrameWidth(), videoRecorder.getOutputFrameHeight(), -1, -1);
			else
				rtmpPublisher.setCodecInfo(-1, -1, 0, 0, -1, -1);
			// Only the audio codec is set up here; the video codec waits for the encoder-ready
			// message handled in handleMessage.
			if(rtmpPublisher.initAudioCodec() != 0) {
				Log.e(TAG, "initAudioCodec failed!");
				stopPreview();
				engineRunning = false;
				return false;
			}
			if(videoRecorder == null || videoRecorder.startRecording()) {
				if(audioRecorder.startRecording()) {
					if(videoRecorder == null || !useHardwareEncodeOnVideo) {
						// no hardware encoder will report readiness, so post the encoder-ready message here
						notifySoftwareEncoderReady();
					}
					return true;
				} else {
					// stopEngine does its work only because engineRunning is still true at this
					// point.
					stopEngine();
					engineRunning = false;
					return false;
				}
			} else {
				stopPreview();
				engineRunning = false;
			}
		} else {
			engineRunning = false;
		}
		return false;
	}
	
	/**
	 * Stream and file output stop first, then the recorders that feed the publisher, and the
	 * publisher's codecs are released last.
	 */
	public void stopEngine() {
		if(engineRunning) {
			engineRunning = false;
			stopPublish();
			stopSaveToFile();
			if(videoRecorder != null) {
				videoRecorder.stopPreview();
				videoRecorder.stopRecording();
			}
			audioRecorder.stopRecording();
			rtmpPublisher.uninitCodecs();
		}
	}
	
	public int getCameraId() {
		if(videoRecorder != null)
			return videoRecorder.getCameraId();
		return -1;
	}
	
	/**
	 * For example, if 1280x720 fails on camera 1, it retries once at 640x480 and returns false
	 * only if that also fails. Returns false when there is no video recorder.
	 */
	public boolean startPreview(int id) {
		if(videoRecorder != null) {
			// The wanted size is reapplied only when switching cameras, so a 640x480 fallback
			// stays for later calls with the same id. startEngine sets currentCameraId to 0 before
			// calling with 0, so its first call uses the size initRecorder set.
			if(currentCameraId != id)
				videoRecorder.setCameraResolution(wantedCameraPreviewWidth, wantedCameraPreviewHeight, cropOutputImage, wildScreenModePortrait);
			currentCameraId = id;
			if(!videoRecorder.startPreview(id)) {
				Log.w(TAG, "startPreview failed: " + id);
				videoRecorder.setCameraResolution(OPTIONAL_CAMERA_WIDTH, OPTIONAL_CAMERA_HEIGHT, cropOutputImage, wildScreenModePortrait);
				if(videoRecorder.startPreview(id)) {
					Log.w(TAG, "startPreview optional: " + id);
					return true;
				} else {
					Log.w(TAG, "startPreview failed again: " + id);
					return false;
				}
			} else {
				Log.i(TAG, "startPreview: " + id);
				return true;
			}
		}
		return false;
	}
	
	public void stopPreview() {
		if(videoRecorder != null)
			videoRecorder.stopPreview();
	}

	/**
	 * Only one publish at a time: a call while rtmpUrl is set fails and leaves the running publish
	 * alone.
	 */
	public boolean startPublish(String url) {
		if(url == null) {
			Log.e(TAG, "start failed: null rtmp url!");
			return false;
		}
		
		if(rtmpUrl != null) {
			Log.e(TAG, "publish running: " + rtmpUrl);
			return false;
		}
		// Reset so that an error arriving before the publisher reports start can schedule a
		// reconnect.
		isPublisherStarted = false;
		rtmpUrl = url;
		if(rtmpPublisher.startPublish(rtmpUrl))
			return true;
		
		// Clears rtmpUrl so that a later call can try again.
		stopPublish();
		return false;
	}
	
	public boolean stopPublish() {
		// Cleared first so that a reconnect already queued finds no URL and does nothing.
		rtmpUrl = null;
		rtmpPublisher.stopPublish();
		return true;
	}
	
	/**
	 * True while a URL is held, including during reconnect waits, whether or not the connection is
	 * up.
	 */
	public boolean isPublishRunning() {
		return rtmpUrl != null;
	}
	
	public boolean startSaveToFile(String fileName) {
		savingFilePaused = false;
		return rtmpPublisher.startSaveToFile(fileName);
	}
	
	public void stopSaveToFile() {
		rtmpPublisher.stopSaveToFile();
	}
	
	public boolean isSavingToFile() {
		return rtmpPublisher.isSavingToFile();
	}
	
	/**
	 * savingFilePaused tracks only calls made here and is not read back from the publisher.
	 */
	public boolean pauseSaveToFile() {
		savingFilePaused = true;
		return rtmpPublisher.pause();
	}
	
	public boolean resumeSaveToFile() {
		savingFilePaused = false;
		return rtmpPublisher.resume();
	}
	
	public boolean isSaveToFilePaused() {
		return savingFilePaused;
	}
	
	public void takeSnapshot() {
		if(videoRecorder != null)
			videoRecorder.takeSnapshot();
	}
	
	public int getVideoFps() {
		return rtmpPublisher.getVideoFps();
	}
	
	public double getBW() {
		return rtmpPublisher.getBW();
	}
	
	/**
	 * Null in audio-only mode or before initRecorder has built a video recorder.
	 */
	public List<String> getSupportedColorEffects() {
		if(isVideoEnabled() && videoRecorder != null) {
			return videoRecorder.getSupportedColorEffects();
		}
		return null;
	}
	
	public void setColorEffect(String effect) {
		if(isVideoEnabled() && videoRecorder != null)
			videoRecorder.setColorEffect(effect);
	}
	
	/**
	 * Schedules one reconnect 3000 ms later and returns whether it did. It does nothing when auto
	 * reconnect is off, the engine is stopped or no URL is held.
	 */
	private boolean doReconnectIfNeed() {
		if(isReconnectNeed && engineRunning && rtmpUrl != null) {
			messageHandler.sendEmptyMessageDelayed(MESSAGE_RECONNECT_PUBLISHER, 3000);
			return true;
		}
		return false;
	}
	
	/**
	 * Posted rather than handled inline, so engineReady is delivered after startEngine has
	 * returned.
	 */
	private void notifySoftwareEncoderReady() {
		if(messageHandler != null) {
			// sender 3: rtmp publisher, message type 7: encoder ready
			FlyMediaStatusMessage stMessage = new FlyMediaStatusMessage(3);
			stMessage.setMessageType(7);
			stMessage.setIntValue(0);
			Message msg = messageHandler.obtainMessage();
			msg.obj = stMessage;
			messageHandler.sendMessage(msg);
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Status messages return true, including those from unknown sender ids, while this class's
		// own what-coded messages return false.
		if(msg.obj instanceof FlyMediaStatusMessage) {
			Log.i(TAG, msg.obj.toString());
			FlyMediaStatusMessage fmsMessage = (FlyMediaStatusMessage)msg.obj;
			// sender 3: rtmp publisher
			if(fmsMessage.getSenderId() == 3) {
				switch(fmsMessage.getMessageType()) {
				case 1: {
					isPublisherStarted = true;
					if(statusCallback != null)
						statusCallback.publishStart();
					break;
				}
				// Only an error that comes before the start message schedules a reconnect; after
				// start, reconnecting is left to the stop message. publishError is reported either
				// way.
				case 3: {
					if(!isPublisherStarted)
						doReconnectIfNeed();
					if(statusCallback != null)
						statusCallback.publishError(fmsMessage.getIntValue(), fmsMessage.getStrValue());
					break;
				}
				// publishStop is reported only when no reconnect is scheduled, so a stop that is
				// followed by a reconnect reaches no callback.
				case 2: {
					isPublisherStarted = false;
					if(!doReconnectIfNeed()) {
						Log.i(TAG, "publisher stopped!");
						stopPublish();
						if(statusCallback != null)
							statusCallback.publishStop();
					}
					break;
				}
				// Ignored once the engine is stopped. If video codec init fails, publishing is
				// stopped and engineReady is not called.
				case 7: {
					if(engineRunning) {
						Log.i(TAG, "encoder ready!");
						if(!isVideoEnabled() || rtmpPublisher.initVideoCodec() == 0) {
							if(statusCallback != null) {
								statusCallback.engineReady();
							}
						} else {
							Log.e(TAG, "initVideoCodec failed!");
							stopPublish();
						}
					}
					break;
				}
				default: {
					Log.e(TAG, "Message not implemented: " + fmsMessage.getMessageType());
					break;
				}
				}
				return true;
			// sender 2: audio recorder
			} else if(fmsMessage.getSenderId() == 2) {
				switch(fmsMessage.getMessageType()) {
				case 3: {
					if(statusCallback != null)
						statusCallback.publishError(fmsMessage.getIntValue(), fmsMessage.getStrValue());
					break;
				}
				default: {
					Log.i(TAG, "Audio recorder message not handled: " + fmsMessage.getMessageType());
					break;
				}
				}
				return true;
			// sender 1: video recorder
			} else if(fmsMessage.getSenderId() == 1) {
				switch(fmsMessage.getMessageType()) {
				case 3: {
					if(statusCallback != null)
						statusCallback.publishError(fmsMessage.getIntValue(), fmsMessage.getStrValue());
					break;
				}
				default: {
					Log.i(TAG, "Video recorder message not handled: " + fmsMessage.getMessageType());
					break;
				}
				}
				return true;
			}
		} else {
			if(msg.what == MESSAGE_RECONNECT_PUBLISHER) {
				// Both conditions are checked again here because setAutoReconnect(false) or
				// stopPublish may have run during the 3-second wait.
				if(isReconnectNeed && rtmpUrl != null) {
					Log.w(TAG, "publisher reconnect to " + rtmpUrl);
					rtmpPublisher.startPublish(rtmpUrl);
				}
				return false;
			}
			else if(msg.what == MESSAGE_SNAPSHOT_ARRIVED) {
				// Reads the field when the message is handled, so if several snapshots arrive
				// first, the listener gets the newest one each time.
				if(snapshotListener != null && snapshotImage != null)
					snapshotListener.onImageArrived(snapshotImage, snapshotImageRotation);
				return false;
			} else {
				Log.e(TAG, "Unknown message received!");
				return false;
			}
		}
		return true;
	}

	@Override
	public void onImageArrived(YuvImage image, int rotate) {
		if(image != null) {
			snapshotImage = image;
			snapshotImageRotation = rotate;
			messageHandler.sendEmptyMessage(MESSAGE_SNAPSHOT_ARRIVED);
		}
	}
}
