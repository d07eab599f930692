package com.testin.agent.a;

import android.content.Context;

/**
 * Stand-in for the crash SDK's state (the SDK's code can't be had): its settings object a and the
 * context b that the SDK's setup gives it.
 */
public final class h {

	public static final h a = new h();

	public static Context b;

	/**
	 * Whether reports go out on wifi only (setting "reportOnlyWifi"); false without a context.
	 */
	public boolean isReportOnlyWifi() {
		return b != null && com.testin.agent.e.d.a(b).getBoolean("reportOnlyWifi", false);
	}
}
