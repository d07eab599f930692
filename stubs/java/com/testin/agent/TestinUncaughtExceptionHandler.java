package com.testin.agent;

/**
 * Stand-in for the crash SDK's hook (the SDK's code can't be had): when set as d.testinHandler, it
 * is called after a crash was reported, in place of the previous default handler.
 */
public interface TestinUncaughtExceptionHandler {
	void testinUncaughtException();
}
