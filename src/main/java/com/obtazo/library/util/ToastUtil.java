package com.obtazo.library.util;

import android.widget.Toast;

import com.obtazo.library.abs.AbsApplication;

public final class ToastUtil {

	private ToastUtil() {
	}

	/**
	 * Shows the message on the main thread, whichever thread calls.
	 */
	public static void showErrorToast(final String message) {
		MainHandlerUtil.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(AbsApplication.getInstance(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
