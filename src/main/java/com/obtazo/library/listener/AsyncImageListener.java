/*
 * Callbacks around loading an image: one before, one with the view and its bitmap.
 */
package com.obtazo.library.listener;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface AsyncImageListener {

	void onLoadBegin();

	void onLoadFinish(ImageView imageView, Bitmap bitmap);
}
