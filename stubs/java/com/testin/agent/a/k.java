package com.testin.agent.a;

// PLACEHOLDER [G]
public final class k {
	public static String a(String url, String body, String action, int timeout) { return null; }
}
