package com.lorvalio.ysmplayer.recorder;

import android.os.Handler;

// PLACEHOLDER [F]
public class FlyAudioRecorder {

	public FlyAudioRecorder(Handler handler, IFlyMediaCompressedDataReceiver receiver) {
	}

	public boolean initRecorder(int sampleRate) {
		return true;
	}

	public void setVolume(int volume) {
	}

	public boolean startRecording() {
		return true;
	}

	public void stopRecording() {
	}
}
