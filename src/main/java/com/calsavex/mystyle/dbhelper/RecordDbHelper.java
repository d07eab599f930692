/*
 * Stores Record rows through the library's table helper, in the table that getTabName names.
 */
package com.calsavex.mystyle.dbhelper;

import com.calsavex.mystyle.bean.Record;
import com.obtazo.library.abs.AbsDbHelper;

public final class RecordDbHelper extends AbsDbHelper<Record> {

	public RecordDbHelper() {
	}

	@Override
	protected String getTabName() {
		return "table_record";
	}
}
