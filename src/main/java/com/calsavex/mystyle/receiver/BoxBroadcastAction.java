package com.calsavex.mystyle.receiver;

import android.content.IntentFilter;

/**
 * The broadcasts the box sends itself.
 */
public final class BoxBroadcastAction {

	private BoxBroadcastAction() {
	}

	/** A box message arrived; extra "message" holds its ChatMessageEntityItem. */
	public static final String ACTION_NEW_KTV_BOX_MESSAGE = "com.calsavex.mystyle.action.NEW_KTV_BOX_MESSAGE";

	/**
	 * What the application listens to.
	 */
	public static IntentFilter getApplicationFilter() {
		return new IntentFilter(ACTION_NEW_KTV_BOX_MESSAGE);
	}
}
