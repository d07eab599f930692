package com.testin.agent.b;

// PLACEHOLDER [G]
public class a {
	public String c() { return "10"; }
}
