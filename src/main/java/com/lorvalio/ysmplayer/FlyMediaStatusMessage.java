package com.lorvalio.ysmplayer;

import android.os.Handler;
import android.os.Message;

/**
 * A status message posted to the recorder's handler. Senders: 1 video recorder, 2 audio recorder,
 * 3 rtmp publisher. Types: 1 connected, 2 disconnected, 3 error, 7 encoder ready.
 */
public class FlyMediaStatusMessage {

	private final int senderId;
	private int messageType;
	private int intValue;
	private String strValue;

	public FlyMediaStatusMessage(int senderId) {
		this.senderId = senderId;
	}

	/**
	 * Posts an error (type 3) of the sender to the handler.
	 */
	public static void postError(Handler handler, int senderId, int code, String text) {
		FlyMediaStatusMessage stMessage = new FlyMediaStatusMessage(senderId);
		stMessage.setMessageType(3);
		stMessage.setIntValue(code);
		stMessage.setStrValue(text);
		Message msg = handler.obtainMessage();
		msg.obj = stMessage;
		handler.sendMessage(msg);
	}

	public int getSenderId() {
		return senderId;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getIntValue() {
		return intValue;
	}

	public void setIntValue(int intValue) {
		this.intValue = intValue;
	}

	public String getStrValue() {
		return strValue;
	}

	public void setStrValue(String strValue) {
		this.strValue = strValue;
	}

	@Override
	public String toString() {
		return "FlyMediaStatusMessage [sender=" + senderId + ", type=" + messageType + ", int=" + intValue
				+ ", str=" + strValue + "]";
	}
}
