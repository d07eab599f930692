package com.lorvalio.ysmplayer;

public final class FlyMediaUtils {

	private FlyMediaUtils() {
	}

	// PLACEHOLDER [F]
	public static int findBestFitAudioSampeRate(int wanted) {
		return wanted;
	}
}
