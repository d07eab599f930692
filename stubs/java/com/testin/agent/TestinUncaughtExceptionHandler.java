package com.testin.agent;

// PLACEHOLDER [G]
public interface TestinUncaughtExceptionHandler {
	void testinUncaughtException();
}
