package com.lorvalio.ysmplayer;

// PLACEHOLDER [F]
public class MultiFileAudioMixer {

	public boolean initMixer() {
		return false;
	}

	public void setForceUsingSoftwareAudioEncoder(boolean force) {
	}

	public void saveToFile(String srcPathA, String srcPathB, String dstPath) {
	}

	public void setStatusChangeListener(IFlyMediaCallback callback) {
	}

	public void stop() {
	}

	public void destroyMixer() {
	}
}
