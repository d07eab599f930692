package com.testin.agent.a;

/**
 * Stand-in for the crash SDK's thread of an async report (the SDK's code can't be had): it makes
 * a record of kind 11 and hands it to d.handleRecord, which sends it as "exception".
 */
class f extends SyncReportThread {

	f(d owner, int type, String text, String extra) {
		super(owner, type, text, extra);
	}

	@Override
	public void run() {
		owner.handleRecord(com.testin.agent.e.a.a(owner.context, type, 11, "", text, extra));
	}
}
