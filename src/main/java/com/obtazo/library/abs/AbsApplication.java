package com.obtazo.library.abs;

import android.app.Application;
import android.os.Environment;

import com.obtazo.library.dbhelper.DownloadInfoDbHelper;
import com.obtazo.library.model.DownloadInfo;

/**
 * Application base of the library: registers the library's tables and lets the app set up its
 * file paths.
 */
public abstract class AbsApplication extends Application {

	protected static AbsApplication instance;

	/**
	 * The name of the process this application runs in; the app sets it in its onCreate.
	 */
	protected static String PROCESS_NAME;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		initDB();
		onInitFilePath();
	}

	public static AbsApplication getInstance() {
		return instance;
	}

	/**
	 * The main process is the one named after the package.
	 */
	public boolean isOnMainProcess() {
		return getPackageName().equals(PROCESS_NAME);
	}

	/**
	 * Registers the library's own tables; subclasses add theirs after calling this.
	 */
	protected void initDB() {
		AbsDbHelper.registerDB(DownloadInfo.class, DownloadInfoDbHelper.class);
	}

	public abstract String getDB_NAME();

	protected abstract void onInitFilePath();

	public String getFileDirPath() {
		return getFilesDir().getPath();
	}

	public static boolean hasSdCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
