package com.obtazo.library.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateUtil {

	private DateUtil() {
	}

	/**
	 * yyyyMMddHHmmss, as used in file names.
	 */
	public static final SimpleDateFormat sdf5 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
}
