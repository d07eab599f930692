package com.lorvalio.ysmplayer.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;

/**
 * Records mono 16-bit PCM from the microphone on a thread of its own and hands it to the receiver
 * while the receiver takes data. Errors go to the handler as status messages of sender 2, type 3.
 */
public class FlyAudioRecorder {

	private static final String TAG = "FlyAudioRecorder";

	private final Handler messageHandler;
	private final IFlyMediaCompressedDataReceiver receiver;

	private int sampleRate = 0;
	private int bufferSize = 0;
	// percent; 100 leaves the samples as recorded
	private volatile int volume = 100;
	private volatile boolean recording = false;
	private AudioRecord audioRecord = null;
	private Thread recordThread = null;

	public FlyAudioRecorder(Handler handler, IFlyMediaCompressedDataReceiver receiver) {
		this.messageHandler = handler;
		this.receiver = receiver;
	}

	/**
	 * False when the device records nothing at this rate.
	 */
	public boolean initRecorder(int sampleRate) {
		int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (minSize <= 0) {
			Log.e(TAG, "no recording at " + sampleRate);
			return false;
		}
		this.sampleRate = sampleRate;
		// about 50 ms of samples a read, and never less than the device's minimum
		bufferSize = Math.max(minSize, sampleRate / 20 * 2);
		return true;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public boolean startRecording() {
		if (recording)
			return true;
		AudioRecord record = null;
		try {
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
			record.startRecording();
		} catch (RuntimeException e) {
			Log.e(TAG, "startRecording: " + e);
		}
		if (record == null || record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			notifyError(-1, "AudioRecord did not start");
			if (record != null)
				record.release();
			return false;
		}
		audioRecord = record;
		recording = true;
		recordThread = new Thread(TAG) {
			@Override
			public void run() {
				readLoop(audioRecord);
			}
		};
		recordThread.start();
		return true;
	}

	public void stopRecording() {
		if (!recording)
			return;
		recording = false;
		try {
			recordThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		recordThread = null;
		audioRecord.stop();
		audioRecord.release();
		audioRecord = null;
	}

	private void readLoop(AudioRecord record) {
		byte[] buffer = new byte[bufferSize];
		long startMs = System.nanoTime() / 1000000;
		long bytesRead = 0;
		while (recording) {
			int n = record.read(buffer, 0, buffer.length);
			if (n < 0) {
				notifyError(n, "AudioRecord read failed");
				return;
			}
			// A source that delivers faster than it records (a file, an emulated input) is held
			// to the sample clock.
			bytesRead += n;
			long aheadMs = startMs + bytesRead * 1000 / (sampleRate * 2) - System.nanoTime() / 1000000;
			if (aheadMs > 0) {
				try {
					Thread.sleep(aheadMs);
				} catch (InterruptedException e) {
					return;
				}
			}
			if (n > 0 && receiver.canReceiveData()) {
				applyVolume(buffer, n);
				receiver.onRecvAudioData(buffer, n);
			}
		}
	}

	private void applyVolume(byte[] pcm, int length) {
		int percent = volume;
		if (percent == 100)
			return;
		for (int i = 0; i + 1 < length; i += 2) {
			int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)) * percent / 100;
			sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
			pcm[i] = (byte) sample;
			pcm[i + 1] = (byte) (sample >> 8);
		}
	}

	private void notifyError(int code, String text) {
		// sender 2: audio recorder
		FlyMediaStatusMessage.postError(messageHandler, 2, code, text);
	}
}
