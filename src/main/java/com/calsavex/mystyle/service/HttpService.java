/*
 * Starts a web server over the recordings directory on create, on the port stored under the
 * http_port setting (with a default), and stops it on destroy; onBind returns null, so the service
 * can't be bound.
 */
package com.calsavex.mystyle.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.calsavex.mystyle.controller.RecordController;
import com.calsavex.mystyle.family.R;
import com.obtazo.library.util.PreferencesUtil;

import java.io.File;
import java.io.IOException;

import fi.iki.elonen.SimpleWebServer;

/**
 * Serves the recordings directory over HTTP, so "/<file name>" fetches a recording.
 */
public class HttpService extends Service {

	private static final String TAG = "HttpService";

	private SimpleWebServer server;

	@Override
	public void onCreate() {
		super.onCreate();
		// A stored port that isn't a number throws NumberFormatException here, before the server
		// is built.
		int port = Integer.parseInt(PreferencesUtil.readString(getString(R.string.http_port),
				getString(R.string.http_port_default)));
		File dir = RecordController.getRecordsDir();
		// Creates the directory with its parents if it is missing, so the server has a folder to
		// serve.
		dir.mkdirs();
		server = new SimpleWebServer(null, port, dir, true);
		try {
			server.start();
			Log.i(TAG, "serving " + dir + " on " + port);
		} catch (IOException e) {
			// A port that can't be opened is only logged; the service keeps running without
			// serving.
			Log.e(TAG, "can't serve on " + port + ": " + e);
		}
	}

	@Override
	public void onDestroy() {
		server.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
