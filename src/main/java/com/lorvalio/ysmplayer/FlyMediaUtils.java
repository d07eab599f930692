package com.lorvalio.ysmplayer;

import android.media.AudioFormat;
import android.media.AudioRecord;

public final class FlyMediaUtils {

	private static final int[] SAMPLE_RATES = { 8000, 11025, 16000, 22050, 32000, 44100, 48000 };

	private FlyMediaUtils() {
	}

	/**
	 * The standard rate nearest the wanted one that AudioRecord takes for mono 16-bit input; the
	 * wanted rate itself when none is taken.
	 */
	public static int findBestFitAudioSampeRate(int wanted) {
		int best = wanted;
		int bestDistance = Integer.MAX_VALUE;
		for (int rate : SAMPLE_RATES) {
			if (Math.abs(rate - wanted) < bestDistance && AudioRecord.getMinBufferSize(rate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0) {
				best = rate;
				bestDistance = Math.abs(rate - wanted);
			}
		}
		return best;
	}
}
