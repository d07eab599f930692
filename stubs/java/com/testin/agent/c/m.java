package com.testin.agent.c;

// PLACEHOLDER [G]
public class m {
	public void a(String kind) {}
	public void b(Object data) {}
	public Object a() { return null; }
}
