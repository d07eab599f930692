package com.testin.agent.e;

// PLACEHOLDER [G]
public final class g {
	public static boolean h() { return false; }
	public static String a(Throwable t) { return String.valueOf(t); }
	public static void a(Long time) {}
}
