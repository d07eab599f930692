package com.testin.agent.a;

// PLACEHOLDER [G]
class f extends Thread {
	f(d owner, int type, String text, String extra) {
	}
}
