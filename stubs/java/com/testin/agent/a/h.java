package com.testin.agent.a;

import android.content.Context;

// PLACEHOLDER [G]
public final class h {
	public static final h a = new h();
	public static Context b;
	public boolean isReportOnlyWifi() { return false; }
}
