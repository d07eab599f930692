package com.huuhoo.lib.chat.storage;

import java.io.Serializable;

/**
 * A received chat message as it is handed around the app.
 */
public class ChatMessageEntityItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Serializable messageEntity;

	public ChatMessageEntityItem(Serializable messageEntity) {
		this.messageEntity = messageEntity;
	}

	public Serializable getMessageEntity() {
		return messageEntity;
	}
}
