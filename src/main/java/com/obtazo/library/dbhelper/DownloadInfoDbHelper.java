/*
 * Supplies table_download_info as the table name AbsDbHelper uses for DownloadInfo rows; the
 * byUser constructor hands its value straight to the base.
 */
package com.obtazo.library.dbhelper;

import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.model.DownloadInfo;

public final class DownloadInfoDbHelper extends AbsDbHelper<DownloadInfo> {

	public DownloadInfoDbHelper() {}

	public DownloadInfoDbHelper(String byUser) {
		super(byUser);
	}

	@Override
	protected String getTabName() {
		return "table_download_info";
	}

}
