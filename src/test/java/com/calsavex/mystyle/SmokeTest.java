package com.calsavex.mystyle;

import static org.junit.Assert.*;

import com.calsavex.mystyle.application.MApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		MApplication app = (MApplication) RuntimeEnvironment.getApplication();
		assertTrue(app.isOnMainProcess());
	}
}
