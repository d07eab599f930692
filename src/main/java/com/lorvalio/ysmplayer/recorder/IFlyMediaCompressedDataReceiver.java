package com.lorvalio.ysmplayer.recorder;

/**
 * Where the recorders hand their raw and encoded frames and samples.
 */
public interface IFlyMediaCompressedDataReceiver {

	boolean canReceiveVideoData();

	void onRecvVideoData(byte[] pY, byte[] pCb, byte[] pCr, int width, int height);

	void onRecvVideoDataNV21(byte[] nv21, int width, int height, boolean isFrontCamera, int rotation);

	void onRecvVideoDataRGBA(byte[] framePixels, int frameWidth, int frameHeight, boolean isFrontCamera, int rotation);

	boolean canReceiveData();

	void onRecvAudioData(byte[] audioData, int length);

	long getVideoStartTime();

	void onRecvCompressedVideoData(byte[] data, int size, long timeOfData, boolean isKeyFrame);

	void onRecvCompressedAudioData(byte[] data, int size, long timeOfData);

	void onRecvConfigurationData(byte[] sps, int sps_length, byte[] pps, int pps_length);
}
