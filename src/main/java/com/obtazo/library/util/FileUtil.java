package com.obtazo.library.util;

import com.obtazo.library.abs.AbsApplication;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * The last part of a path: "a/b/c.mp4" gives "c.mp4".
	 */
	public static String getFilename(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The text after the last dot of the file name, without the dot; "" when there is none.
	 */
	public static String getSuffix(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static boolean deleteFile(File file) {
		if (file.isDirectory()) {
			cleanDirectory(file);
		}
		return file.delete();
	}

	/**
	 * Moves from to to, copying over anything already at to.
	 */
	public static boolean renameTo(File from, File to) {
		if (to.exists()) {
			to.delete();
		}
		return from.renameTo(to);
	}

	/**
	 * Deletes everything inside dir and keeps dir.
	 */
	public static void cleanDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteFile(file);
			}
		}
	}

	/**
	 * The local cache file of a URL: the download folder in the app's cache, named by the URL's MD5
	 * and keeping the suffix of its path.
	 */
	public static String urlToFilename(String url) {
		String path = url;
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		String name = getFilename(path);
		int dot = name.lastIndexOf('.');
		String suffix = dot < 0 ? "" : name.substring(dot);
		File dir = new File(AbsApplication.getInstance().getCacheDir(), "download");
		return new File(dir, md5(url) + suffix).getPath();
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
