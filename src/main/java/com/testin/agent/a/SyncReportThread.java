/*
 * Runs one report for d.reportSync on its own thread, building a record from type, text and extra
 * and branching on the mode value from com.testin.agent.e.d.b(context). Mode 0 hands the record to
 * d.handleRecord, and mode 1 passes it to e.a.a(context, record).
 */
package com.testin.agent.a;

class SyncReportThread extends Thread {
	final int type;
	final String text;
	final String extra;
	final d owner;

	SyncReportThread(d owner, int type, String text, String extra) {
		this.owner = owner;
		this.type = type;
		this.text = text;
		this.extra = extra;
	}

	@Override
	public void run() {
		com.testin.agent.b.a record = com.testin.agent.e.a.a(this.owner.context, this.type, 10, "", this.text, this.extra);
		int reportMode = com.testin.agent.e.d.b(this.owner.context);
		switch (reportMode) {
			case 0:
				this.owner.handleRecord(record);
				break;
			case 1:
				try {
					com.testin.agent.e.a.a(this.owner.context, record);
				} catch (Exception e) {
					d.logException(e);
				} finally {
					// Set in finally so that reportSync's wait loop ends even if the call above
					// throws.
					this.owner.reported = true;
				}
				break;
			default:
				break;
		}
		super.run();
	}
}
