package com.calsavex.mystyle.bean;

import java.io.Serializable;

/**
 * The QR code the box shows, by the text it carries.
 */
public class QRCode implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String text;

	public QRCode(String text) {
		this.text = text;
	}

	public String getStringFromQRCode() {
		return text;
	}
}
