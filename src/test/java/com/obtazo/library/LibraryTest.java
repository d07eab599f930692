/*
 * Checks three library pieces under Robolectric. MyJSONObject parses nested objects and arrays
 * into its own types. CustomProgressDialog shows its text view only when built with text.
 * SimpleLogUtil filters kept lines by level and writes them to a file.
 */
package com.obtazo.library;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lorvalio.ysmplayer.utils.SimpleLogUtil;
import com.obtazo.library.dialog.CustomProgressDialog;
import com.obtazo.library.json.MyJSONArray;
import com.obtazo.library.json.MyJSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void jsonParsesNestedObjectsAndArraysAsMyTypes() throws Exception {
		MyJSONObject json = new MyJSONObject("{\"a\": {\"b\": [{\"c\": 1}, [2]]}, \"n\": null}");
		MyJSONArray b = json.getJSONObject("a").getJSONArray("b");
		assertEquals(1, b.getJSONObject(0).getInt("c"));
		assertEquals(2, b.getJSONArray(1).getInt(0));
		// The key n is present but JSON null, and optString still falls back to the given default.
		assertEquals("none", json.optString("n", "none"));
	}

	@Test
	public void progressDialogShowsTextOnlyWhenGiven() {
		Context app = RuntimeEnvironment.getApplication();
		TextView text = new CustomProgressDialog(app, "Loading").findViewById(android.R.id.text1);
		assertEquals("Loading", text.getText().toString());
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals(View.GONE, new CustomProgressDialog(app).findViewById(android.R.id.text1).getVisibility());
	}

	@Test
	public void logKeepsLevelsFromTheGivenOneAndWritesThemToFile() throws Exception {
		SimpleLogUtil log = new SimpleLogUtil("T");
		log.debug("d%d", 1);
		log.warn("w");
		log.fatal("f%s", "!");
		List<String> warnings = log.getLogs(SimpleLogUtil.LEVEL_WARN);
		// Asking for LEVEL_WARN returns the warn and fatal lines but not the debug one, so the
		// filter keeps the given level and the levels above it.
		assertEquals(2, warnings.size());
		assertTrue(warnings.get(0).endsWith(" [WARN][T] w"));
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log.txt");
		// Writing with LEVEL_FATAL leaves a single line: the formatted fatal message, ending with
		// level, tag and text.
		log.writeLogToFile(file.getPath(), SimpleLogUtil.LEVEL_FATAL);
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).endsWith(" [FATAL][T] f!"));
	}
}
