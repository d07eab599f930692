package com.testin.agent.e;

import android.content.Context;

// PLACEHOLDER [G]
public final class d {
	public static int b(Context context) { return 0; }
	public static int j(Context context) { return 30000; }
}
