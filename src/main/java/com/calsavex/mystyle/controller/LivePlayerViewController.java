package com.calsavex.mystyle.controller;

/**
 * Its class is the lock that the live views share.
 */
public final class LivePlayerViewController {

	private LivePlayerViewController() {
	}
}
