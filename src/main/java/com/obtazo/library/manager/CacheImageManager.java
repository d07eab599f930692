package com.obtazo.library.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.obtazo.library.util.FileUtil;

import java.io.File;

/**
 * The memory cache of decoded images, and decoding from their cache files.
 */
public final class CacheImageManager {

	private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {

		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private CacheImageManager() {
	}

	private static String key(String url, int width, int height) {
		return url + "#" + width + "x" + height;
	}

	public static Bitmap getImageFromCache(String url, int width, int height) {
		if (url == null) {
			return null;
		}
		return memory.get(key(url, width, height));
	}

	/**
	 * Decodes the file that FileUtil.urlToFilename gives for url (a plain path is read as it is),
	 * scaled down by powers of two to about width x height when they are set, and keeps it in
	 * memory.
	 */
	public static Bitmap getImageFromExternalStorage(String url, int width, int height) {
		if (url == null || url.trim().isEmpty()) {
			return null;
		}
		File file = url.startsWith("/") ? new File(url) : new File(FileUtil.urlToFilename(url));
		if (!file.isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (width > 0 && height > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			int sample = 1;
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
			options.inSampleSize = sample;
			options.inJustDecodeBounds = false;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if (bitmap != null) {
			memory.put(key(url, width, height), bitmap);
		}
		return bitmap;
	}
}
