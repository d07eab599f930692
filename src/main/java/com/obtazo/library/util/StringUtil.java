package com.obtazo.library.util;

public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * True for null and for text of nothing but white space.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}
}
