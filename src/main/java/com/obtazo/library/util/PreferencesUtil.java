/*
 * Each call fetches the preferences again through the AbsApplication instance, so none may run
 * before the application is created.
 */
package com.obtazo.library.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtazo.library.abs.AbsApplication;

/**
 * Reads and writes the application's default SharedPreferences.
 */
public final class PreferencesUtil {

	private PreferencesUtil() {
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(AbsApplication.getInstance());
	}

	public static String readString(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	public static void writeString(String key, String value) {
		// apply updates memory at once and writes to disk in the background, so a read right after
		// sees the new value.
		prefs().edit().putString(key, value).apply();
	}

	public static int readInt(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	public static void writeInt(String key, int value) {
		prefs().edit().putInt(key, value).apply();
	}

	public static boolean readBoolean(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public static void delete(String key) {
		prefs().edit().remove(key).apply();
	}

}
