/*
 * Screen measures in pixels, read from the AbsApplication instance's resources, so the application
 * must be created first.
 */
package com.obtazo.library.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.obtazo.library.abs.AbsApplication;

public final class DipUtil {

	private DipUtil() {
	}

	private static DisplayMetrics metrics() {
		return AbsApplication.getInstance().getResources().getDisplayMetrics();
	}

	public static int getScreenWidth() {
		return metrics().widthPixels;
	}

	public static int getScreenHeight() {
		return metrics().heightPixels;
	}

	/**
	 * 0 where the system has no navigation bar.
	 */
	public static int getNavigationBarHeight() {
		Resources resources = AbsApplication.getInstance().getResources();
		// Looks up the platform's own dimension by name; getIdentifier gives 0 when it is missing.
		int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		return id > 0 ? resources.getDimensionPixelSize(id) : 0;
	}
}
