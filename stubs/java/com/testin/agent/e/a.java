package com.testin.agent.e;

import android.content.Context;

// PLACEHOLDER [G]
public final class a {
	public static com.testin.agent.b.a a(Context context, int type, int kind, String s, String text, String extra) { return new com.testin.agent.b.a(); }
	public static void a(Context context, com.testin.agent.b.a record) {}
	public static Object a(com.testin.agent.b.a record) { return null; }
	public static Object b(com.testin.agent.b.a record) { return null; }
}
