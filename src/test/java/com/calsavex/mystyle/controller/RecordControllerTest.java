/*
 * Tests RecordController's saving to file on top of the live setup from LiveTestBase, with a local
 * BoxServer receiving the uploads. It covers recording with pause and resume, mixing a song's
 * audio into a recording, the upload pass over the records table, and freeing disk space.
 * Recordings are database rows read back with TestHost.records(), and saved() splits the engine's
 * files into typed packets. recording() and sparse() create files directly, without the engine, so
 * the upload and space rules can be checked on exact durations and sizes.
 */
package com.calsavex.mystyle.controller;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.calsavex.mystyle.TestHost;
import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.bean.QRCode;
import com.calsavex.mystyle.bean.Record;
import com.calsavex.mystyle.bean.SongsEntity;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForValidQRCode;
import com.calsavex.mystyle.family.R;
import com.calsavex.mystyle.utils.FileUtils;
import com.google.gson.Gson;
import com.calsavex.stub.BoxServer;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.util.PreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

public class RecordControllerTest extends LiveTestBase {

	private BoxServer server;

	@Before
	public void startServer() throws Exception {
		server = TestHost.startServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void recordsPausesResumesAndUploads() throws Exception {
		start();
		// Saving without a song creates the row at once: a numbered .mp4 in getRecordsDir, with a
		// name that carries the plain-recording prefix.
		RecordController.startSaveToFile(null);
		Record row = TestHost.records().get(0);
		File file = new File(row.path);
		assertEquals(RecordController.getRecordsDir(), file.getParentFile());
		assertTrue(file.getName().matches("\\d+\\.mp4"));
		assertTrue(row.name.startsWith("录像-"));
		frame();
		TestHost.await(() -> saved(file, 'A').size() > 0);

		// While paused, a frame adds nothing to the file; the 200 ms sleep gives a write time to
		// happen if it were going to.
		assertTrue(RecordController.pauseSaveToFile());
		assertTrue(RecordController.isSaveToFilePaused());
		long paused = file.length();
		frame();
		Thread.sleep(200);
		assertEquals(paused, file.length());
		assertTrue(RecordController.resumeSaveToFile());
		TestHost.await(() -> file.length() > paused);

		// The 31000 ms duration is registered before stopping, because the upload sends it as the
		// time parameter.
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_DURATION, "31000");
		RecordController.stopSaveToFile();
		assertFalse(LivePublisherViewController.isSavingToFile());
		// The row is removed after the upload. The uploaded name has the number 1 after the
		// prefix, and the path is sent relative to the records directory.
		TestHost.await(() -> TestHost.records().isEmpty());
		Map<String, String> sent = server.received("/vod/receiveBoxVideo").get(0);
		assertEquals("/" + file.getName(), sent.get("path"));
		assertEquals("31000", sent.get("time"));
		assertTrue(sent.get("name").startsWith("录像1-"));
		// one camera frame (the one while paused is left out) and the microphone's samples
		assertEquals(8 + 640 * 480 * 3 / 2, saved(file, 'V').size());
		// The first audio sample, read little-endian, equals SAMPLE, the microphone's value of
		// 1000.
		assertEquals(SAMPLE, ByteBuffer.wrap(saved(file, 'A').toByteArray()).order(ByteOrder.LITTLE_ENDIAN).getShort());
	}

	@Test
	public void mixesASongRecordingIntoTheRecordsPath() throws Exception {
		byte[] wav = Files.readAllBytes(Paths.get("stubs/server/data/media/music/s1.wav"));
		// The song is copied to the local file that urlToFilename gives for music/s1.wav, so the
		// mixer finds it there.
		File song = new File(FileUtils.urlToFilename("music/s1.wav"));
		song.getParentFile().mkdirs();
		Files.write(song.toPath(), wav);
		start();
		// a QR bind to place type 2 moves the box to camera 1 and rebuilds the recorder
		setting(R.string.camera_id, "1");
		ValidateQRCodeController.getInstance().bind(activity, new Gson().fromJson(
				"{requestId:'r1',QRCode:'qr',placeType:2}", BoxCommandBodyForValidQRCode.class), new QRCode("qr"), activity);
		TestHost.await(() -> controller.getCameraId() == 1);
		assertTrue(LivePublisherViewController.isEngineRunning());
		// With the server stopped the upload fails and the row stays, so its isMixing flag can be
		// read.
		server.stop(); // the upload pass keeps the row
		SongsEntity entity = new SongsEntity();
		entity.filePath = "music/s1.wav";
		entity.songName = "朋友";
		entity.nickName = "小刚";
		RecordController.startSaveToFile(entity);
		File file = new File(TestHost.records().get(0).path);
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_DURATION, "31000");
		// More than 200 bytes of audio covers the 100 samples compared below.
		TestHost.await(() -> saved(file, 'A').size() > 200);
		RecordController.stopSaveToFile();

		TestHost.await(() -> !TestHost.records().get(0).isMixing);
		// No mixed_ file is left beside the recording once mixing ends.
		assertFalse(new File(file.getParent(), "mixed_" + file.getName()).exists());
		ByteBuffer mixed = ByteBuffer.wrap(saved(file, 'A').toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		// 44 skips the WAV header, and 200 bytes are 100 16-bit samples.
		ByteBuffer music = ByteBuffer.wrap(wav, 44, 200).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 100; i++) {
			// Mixing adds the samples, so each value is SAMPLE plus the song's sample at the same
			// position: a song sample of -300 gives 700.
			assertEquals(SAMPLE + music.getShort(), mixed.getShort());
		}

		// a song file that can't be read leaves the recording unmixed for the upload pass
		entity.filePath = "music/none.wav";
		RecordController.startSaveToFile(entity);
		RecordController.stopSaveToFile();
		// The unreadable song still ends with a second row whose isMixing is false.
		TestHost.await(() -> TestHost.records().size() == 2 && TestHost.records().stream().noneMatch(r -> r.isMixing));
	}

	@Test
	public void uploadPassDeletesShortRecordingsAndKeepsFailedOnes() throws Exception {
		// 29999 ms is one below the 30000 ms minimum, so that file is deleted without an upload
		// and only the 30000 ms one is sent.
		File shortOne = recording("1.mp4", "29999", "singer");
		File longOne = recording("2.mp4", "30000", "singer");
		RecordController.checkRecords();
		TestHost.await(() -> TestHost.records().isEmpty());
		assertFalse(shortOne.exists());
		assertTrue(longOne.exists());
		List<Map<String, String>> sent = server.received("/vod/receiveBoxVideo");
		assertEquals(1, sent.size());
		assertEquals("/2.mp4", sent.get(0).get("path"));
		assertEquals("singer", sent.get(0).get("author"));

		server.stop();
		// With the server down the upload fails and the row is kept, with isSending false.
		recording("录像-3.mp4", "40000", "");
		RecordController.checkRecords();
		TestHost.await(() -> Boolean.FALSE.equals(TestHost.records().get(0).isSending));
		// the retry keeps the number that the failed try gave the plain recording
		server = TestHost.startServer();
		RecordController.checkRecords();
		TestHost.await(() -> TestHost.records().isEmpty());
		assertEquals("录像1-3.mp4", server.received("/vod/receiveBoxVideo").get(0).get("name"));
		// vodCount holds the last number given out, 1 after the single plain recording.
		assertEquals(1, PreferencesUtil.readInt("vodCount", 0));
	}

	@Test
	public void lowSpaceDeletesOldestFirstAndClearDirEmptiesAll() throws Exception {
		File dir = RecordController.getRecordsDir();
		File oldest = sparse(dir, "1.mp4", 500, 3);
		File older = sparse(dir, "2.mp4", 3000, 2);
		File newest = sparse(dir, "3.mp4", 1, 1);
		File cached = new File(MApplication.getInstance().getCacheDir(), "c");
		cached.createNewFile();
		// getFreeSpace is the one thing faked
		Method check = RecordController.class.getDeclaredMethod("checkFreeSpace", File.class);
		check.setAccessible(true);
		check.invoke(null, new File(dir.getPath()) {
			@Override
			public long getFreeSpace() {
				return 0;
			}
		});
		// With no free space the two oldest files by modification time go (1.mp4, 3 s old, and
		// 2.mp4, 2 s old) and the cache is emptied; the newest, 1 s old, stays.
		TestHost.await(() -> !older.exists() && !cached.exists());
		assertFalse(oldest.exists());
		assertTrue(newest.exists());
		shadowOf(Looper.getMainLooper()).idle();
		// The toast has a custom view, so its text is read from that TextView.
		assertEquals("磁盘空间已满，录制作品将覆盖之前作品", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

		recording("4.mp4", "1000", "singer");
		PreferencesUtil.writeInt("vodCount", 3);
		cached.createNewFile();
		// clearDir removes every row and file and resets vodCount to 0 before it returns, while
		// the cache is emptied later.
		RecordController.clearDir();
		assertTrue(TestHost.records().isEmpty());
		assertEquals(0, dir.list().length);
		assertEquals(0, PreferencesUtil.readInt("vodCount", 0));
		TestHost.await(() -> !cached.exists());
	}


	/** A recording of the given length (ms) with its row. */
	private static File recording(String name, String duration, String author) throws Exception {
		File file = new File(RecordController.getRecordsDir(), name);
		file.getParentFile().mkdirs();
		// The content is 16 zero bytes; the upload pass goes by the duration registered for the
		// path.
		Files.write(file.toPath(), new byte[16]);
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_DURATION, duration);
		Record record = new Record();
		record.path = file.getPath();
		record.name = name;
		record.author = author;
		AbsDbHelper.saveDBModel(record, true);
		return file;
	}

	/** A file of mb megabytes that takes no disk, last changed age seconds ago. */
	private static File sparse(File dir, String name, int mb, int age) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// setLength extends the file without writing data, so mb 500 gives 524288000 bytes.
			// The long multiplication keeps 3000 MB (3145728000 bytes) from overflowing an int.
			raf.setLength(mb * 1024L * 1024L);
		}
		// age is given in seconds and converted to milliseconds for setLastModified.
		file.setLastModified(System.currentTimeMillis() - age * 1000L);
		return file;
	}

	/** The payloads of one packet type in a file the engine stand-in saved, one after another. */
	private static ByteArrayOutputStream saved(File file, char type) throws Exception {
		// Each packet is a one-byte type, a four-byte little-endian length and that many payload
		// bytes. Payloads of the wanted type are joined in file order.
		ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Fewer than 5 remaining bytes cannot hold a packet header, so the loop stops there.
		while (in.remaining() >= 5) {
			char t = (char) in.get();
			int length = in.getInt();
			if (length > in.remaining()) {
				break; // still being written
			}
			byte[] payload = new byte[length];
			in.get(payload);
			if (t == type) {
				out.write(payload);
			}
		}
		return out;
	}
}
