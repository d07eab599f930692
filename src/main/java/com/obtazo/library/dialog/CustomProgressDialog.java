package com.obtazo.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obtazo.library.R;

public final class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context, R.style.transparent_dialog);
		init(null);
	}

	public CustomProgressDialog(Context context, String text) {
		super(context, R.style.transparent_dialog);
		init(text);
	}

	private void init(String text) {
		setContentView(R.layout.progress);
		// The progress layout must contain a TextView with id text1, or the calls below fail.
		TextView txtView = findViewById(android.R.id.text1);
		// With no text the label is hidden, so only the progress layout shows.
		if (text != null) {
			txtView.setText(text);
		} else {
			txtView.setVisibility(View.GONE);
		}
	}

}
