package com.calsavex.mystyle.utils;

import android.media.MediaMetadataRetriever;

import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.util.FileUtil;

import java.io.File;

public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * A path relative to the media server becomes a URL under SERVER_URLS' mediaUrl; a full URL,
	 * and an empty path, stay as they are.
	 */
	public static String getMediaUrl(String path) {
		if (path == null || path.length() == 0 || path.contains("://")) {
			return path;
		}
		return Constants.SERVER_URLS.get("mediaUrl") + path;
	}

	/**
	 * The local cache file of a media path or URL.
	 */
	public static String urlToFilename(String url) {
		return FileUtil.urlToFilename(getMediaUrl(url));
	}

	/**
	 * The media file's duration in ms; 0 when it can't be read.
	 */
	public static long getMediaDuration(File file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getPath());
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return duration == null ? 0 : Long.parseLong(duration);
		} catch (RuntimeException e) {
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}
}
