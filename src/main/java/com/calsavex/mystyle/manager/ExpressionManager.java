/*
 * Keeps the emoticon strings from the expressions array resource in a static list that the first
 * init call fills.
 */
package com.calsavex.mystyle.manager;

import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.family.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The emoticon table.
 */
public final class ExpressionManager {

	private static final List<String> expressions = new ArrayList<String>();

	private ExpressionManager() {
	}

	/**
	 * Loads the table from the expressions array, once.
	 */
	public static synchronized void init() {
		// The isEmpty check turns later calls into no-ops, and synchronized stops two callers from
		// adding the array twice.
		if (expressions.isEmpty()) {
			expressions.addAll(Arrays.asList(MApplication.getInstance().getResources().getStringArray(R.array.expressions)));
		}
	}
}
