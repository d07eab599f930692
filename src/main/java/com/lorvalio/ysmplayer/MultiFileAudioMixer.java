package com.lorvalio.ysmplayer;

import android.util.Log;

/**
 * Mixes the audio of a recording with a second audio file into a new file, on a thread of its
 * own, through the native library "audiomixer" (one mixer handle per instance, -1 for none).
 */
public class MultiFileAudioMixer {

	static {
		System.loadLibrary("audiomixer");
	}

	private static final String TAG = "MultiFileAudioMixer";

	private int mixerId = -1;
	private IFlyMediaCallback statusListener = null;
	private Thread mixThread = null;

	public boolean initMixer() {
		if (mixerId < 0)
			mixerId = n_CreateMixer();
		return mixerId >= 0;
	}

	public void setForceUsingSoftwareAudioEncoder(boolean force) {
		n_SetForceSoftwareEncoder(mixerId, force);
	}

	public void setStatusChangeListener(IFlyMediaCallback callback) {
		statusListener = callback;
	}

	/**
	 * Writes dstPath from srcPathA mixed with srcPathB once the mixes asked before are done. The
	 * listener set now hears engineStart, then engineStop once dstPath is written, or engineError.
	 */
	public void saveToFile(final String srcPathA, final String srcPathB, final String dstPath) {
		final IFlyMediaCallback listener = statusListener;
		final Thread previous = mixThread;
		mixThread = new Thread(TAG) {
			@Override
			public void run() {
				if (previous != null) {
					try {
						previous.join();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (listener != null)
					listener.engineStart();
				int ret = n_MixFiles(mixerId, srcPathA, srcPathB, dstPath);
				Log.i(TAG, "mixed " + srcPathA + " + " + srcPathB + " -> " + dstPath + ": " + ret);
				if (listener != null) {
					if (ret == 0)
						listener.engineStop();
					else
						listener.engineError(ret, "mixing into " + dstPath + " failed");
				}
			}
		};
		mixThread.start();
	}

	/**
	 * Ends the running and waiting mixes and waits for their threads.
	 */
	public void stop() {
		Thread thread = mixThread;
		while (thread != null && thread.isAlive()) {
			// each mix clears the flag as it begins, so it is set again until the last one ends
			n_StopMixer(mixerId);
			try {
				thread.join(100);
			} catch (InterruptedException e) {
				return;
			}
		}
		mixThread = null;
	}

	public void destroyMixer() {
		n_DestroyMixer(mixerId);
		mixerId = -1;
	}

	private native int n_CreateMixer();
	private native void n_DestroyMixer(int mixerId);
	private native void n_SetForceSoftwareEncoder(int mixerId, boolean force);
	private native int n_MixFiles(int mixerId, String srcPathA, String srcPathB, String dstPath);
	private native void n_StopMixer(int mixerId);
}
