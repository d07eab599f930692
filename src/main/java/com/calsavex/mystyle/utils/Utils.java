/*
 * Static helpers for activities and screens: reading the display's full size, and showing a large
 * toast centred on the screen.
 */
package com.calsavex.mystyle.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.library.util.MainHandlerUtil;

public final class Utils {

	private Utils() {
	}

	/**
	 * The display's real size, system bars included.
	 */
	public static Point getRealSize(Activity activity) {
		Point point = new Point();
		activity.getWindowManager().getDefaultDisplay().getRealSize(point);
		return point;
	}

	/**
	 * A toast in large type in the screen's middle, shown from any thread.
	 */
	public static void showBigToast(final Context context, final String text) {
		MainHandlerUtil.post(new Runnable() {

			@Override
			public void run() {
				TextView view = new TextView(context);
				view.setText(text);
				// Without a unit this size is in scaled pixels, so it follows the user's font
				// scale; the padding below is in raw pixels.
				view.setTextSize(32);
				view.setTextColor(0xFFFFFFFF);
				// ARGB: white text on black with alpha 0xCC, about 80% opaque.
				view.setBackgroundColor(0xCC000000);
				view.setPadding(32, 16, 32, 16);
				// A toast with its own view; the default text toast would not take the large type.
				Toast toast = new Toast(context);
				toast.setView(view);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}
}
