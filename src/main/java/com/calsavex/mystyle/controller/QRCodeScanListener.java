package com.calsavex.mystyle.controller;

/**
 * Hears the server's answer to a QR code check; resetGroup is true when the box changed group.
 */
public interface QRCodeScanListener {

	void onGetScanResult(Boolean result, boolean resetGroup);
}
