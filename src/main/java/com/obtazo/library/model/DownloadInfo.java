package com.obtazo.library.model;

import com.obtazo.library.abs.AbsModel;

/**
 * A finished download: where it came from and the local file that holds it.
 */
public final class DownloadInfo extends AbsModel {

	private static final long serialVersionUID = 1L;

	public String url;

	public String path;

	public DownloadInfo() {
	}

	public DownloadInfo(String url, String path) {
		this.url = url;
		this.path = path;
	}
}
