package com.testin.agent.b;

import android.content.Context;

// PLACEHOLDER [G]
public class c {
	public c(Context context) {}
	public com.testin.agent.c.m b() { return null; }
	public void a(int id) {}
	public void b(int id) {}
}
