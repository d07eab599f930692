package com.lorvalio.ysmplayer;

/**
 * State changes of a media engine (the mixer).
 */
public interface IFlyMediaCallback {

	void engineStart();

	void engineStop();

	void enginePause();

	void engineResume();

	void engineFirstDataArrived();

	void engineError(int code, String message);
}
