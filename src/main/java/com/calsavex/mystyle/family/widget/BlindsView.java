/*
 * Builds its two children in code: a picture that fills the frame, cropped to fit, and a caption
 * stripe. The stripe is added second, so it is drawn on top along the bottom edge.
 */
package com.calsavex.mystyle.family.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A picture with its owner's name over its bottom edge.
 */
public class BlindsView extends FrameLayout {

	private final ImageView imageView;
	private final TextView textView;

	public BlindsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		textView = new TextView(context);
		textView.setTextColor(0xFFFFFFFF);
		// Alpha 0x99 is 153 of 255, about 60% opaque black behind the white text, so the caption
		// stays readable over a light picture.
		textView.setBackgroundColor(0x99000000);
		textView.setGravity(Gravity.CENTER);
		addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	public void setImageBitmap(Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}

	public void setText(CharSequence text) {
		textView.setText(text);
	}
}
