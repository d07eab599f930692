package com.lorvalio.ysmplayer;

/**
 * State changes of the recorder's publisher and engine.
 */
public interface IFlyMediaCallback2 {

	void publishStart();

	void publishStop();

	void publishError(int code, String message);

	void engineReady();
}
