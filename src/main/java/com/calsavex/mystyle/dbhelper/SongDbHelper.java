/*
 * Stores SongsEntity rows through the library's table helper; getTabName picks the table they live
 * in.
 */
package com.calsavex.mystyle.dbhelper;

import com.calsavex.mystyle.bean.SongsEntity;
import com.obtazo.library.abs.AbsDbHelper;

public final class SongDbHelper extends AbsDbHelper<SongsEntity> {

	public SongDbHelper() {
	}

	@Override
	protected String getTabName() {
		return "table_song";
	}
}
