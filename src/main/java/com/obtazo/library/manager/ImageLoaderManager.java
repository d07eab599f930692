package com.obtazo.library.manager;

import android.graphics.Bitmap;

import java.io.File;

public final class ImageLoaderManager {

	private ImageLoaderManager() {
	}

	/**
	 * Downloads the image into its cache file, then decodes it; null when either fails.
	 */
	public static Bitmap getImage(String url, int width, int height) {
		if (url == null || !url.contains("://")) {
			return null;
		}
		File file = FileDownLoadManager.download(url);
		if (file == null) {
			return null;
		}
		return CacheImageManager.getImageFromExternalStorage(url, width, height);
	}
}
