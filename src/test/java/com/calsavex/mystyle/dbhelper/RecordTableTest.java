/*
 * Checks the database helpers under Robolectric. The first test saves two Record rows through the
 * static AbsDbHelper calls, updates and deletes them, and reads them back through
 * TestHost.records(). The second checks that a DownloadInfoDbHelper built with a user id does not
 * see a row saved without one, while the no-argument helper does.
 */
package com.calsavex.mystyle.dbhelper;

import static org.junit.Assert.*;

import com.calsavex.mystyle.TestHost;
import com.calsavex.mystyle.bean.Record;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.dbhelper.DownloadInfoDbHelper;
import com.obtazo.library.model.DownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordTableTest {


	@Test
	public void recordRowLivesThroughSaveUpdateAndDelete() {
		Record record = new Record();
		record.name = "朋友";
		record.path = "/records/1.mp4";
		record.needMix = true;
		// The id returned by saveDBModel is kept as the uid, so the later read-back can be matched
		// against this row.
		record.uid = String.valueOf(AbsDbHelper.saveDBModel(record, true));
		Record other = new Record();
		other.name = "录像";
		other.uid = String.valueOf(AbsDbHelper.saveDBModel(other, true));

		record.isSending = true;
		record.isMixing = true;
		record.mixedFile = "/records/mixed_1.mp4";
		AbsDbHelper.updateDBModel(record, true);
		List<Record> rows = TestHost.records();
		assertEquals(2, rows.size());
		Record read = rows.get(0);
		assertEquals(record.uid, read.uid);
		assertEquals("朋友", read.name);
		assertTrue(read.needMix && read.isMixing && read.isSending);
		assertEquals("/records/mixed_1.mp4", read.mixedFile);
		// The second row never had isSending set, so it reads back as null rather than false; this
		// shows the model update touched only the first row.
		assertNull(rows.get(1).isSending);

		RecordDbHelper helper = new RecordDbHelper();
		// Sets isSending to false on every row through the helper rather than through one model,
		// so the loop below also covers the row that was null.
		helper.update("isSending", false);
		helper.close();
		for (Record row : TestHost.records()) {
			assertFalse(row.isSending);
		}

		AbsDbHelper.deleteDBModel(record);
		rows = TestHost.records();
		assertEquals(1, rows.size());
		assertEquals(other.uid, rows.get(0).uid);
		helper = new RecordDbHelper();
		helper.deleteAll();
		assertTrue(helper.query().isEmpty());
		helper.close();
	}

	@Test
	public void oneUsersRowsStayApart() {
		DownloadInfoDbHelper mine = new DownloadInfoDbHelper("u1");
		AbsDbHelper.saveDBModel(new DownloadInfo("http://x/a.png", "/cache/a.png"), true);
		assertTrue(mine.query().isEmpty());
		DownloadInfoDbHelper shared = new DownloadInfoDbHelper();
		assertEquals("/cache/a.png", shared.query().get(0).path);
		shared.close();
		mine.close();
	}
}
