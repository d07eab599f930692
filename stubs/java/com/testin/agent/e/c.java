package com.testin.agent.e;

import android.content.Context;

// PLACEHOLDER [G]
public final class c {
	public static boolean a(Context context) { return false; }
	public static String a(String path) { return path; }
}
