/*
 * Fetches a URL through HttpManger into a temporary file, moves it onto the URL's cache file and
 * records a DownloadInfo row. Any exception is logged and turned into null.
 */
package com.obtazo.library.manager;

import android.util.Log;

import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.model.DownloadInfo;
import com.obtazo.library.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;

public final class FileDownLoadManager {

	private static final String TAG = "FileDownLoadManager";

	private FileDownLoadManager() {
	}

	/**
	 * Downloads url into its cache file (FileUtil.urlToFilename) and keeps a DownloadInfo row.
	 *
	 * @return the file, or null when the download failed
	 */
	public static File download(String url) {
		File file = new File(FileUtil.urlToFilename(url));
		// The thread id in the name keeps two threads fetching the same URL from writing into one
		// file.
		File temp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
		try {
			byte[] data = HttpManger.download(url);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(temp);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			// The cache file only ever appears whole.
			if (!FileUtil.renameTo(temp, file)) {
				return null;
			}
			AbsDbHelper.saveDBModel(new DownloadInfo(url, file.getPath()), true);
			return file;
		} catch (Exception e) {
			Log.w(TAG, "download failed: " + url + " " + e);
			// Deleting a temporary file that was never made just returns false.
			temp.delete();
			return null;
		}
	}
}
