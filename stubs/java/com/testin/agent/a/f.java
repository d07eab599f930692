package com.testin.agent.a;

/**
 * Stand-in for the crash SDK's thread of an async report (the SDK's code can't be had): it makes
 * a record of kind 11 and hands it to d.handleRecord, which sends it as "exception".
 */
class f extends Thread {

	private final d owner;
	private final int type;
	private final String text;
	private final String extra;

	f(d owner, int type, String text, String extra) {
		this.owner = owner;
		this.type = type;
		this.text = text;
		this.extra = extra;
	}

	@Override
	public void run() {
		owner.handleRecord(com.testin.agent.e.a.a(owner.context, type, 11, "", text, extra));
	}
}
