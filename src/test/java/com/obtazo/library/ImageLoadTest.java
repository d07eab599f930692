/*
 * Exercises the image and file download managers against a fresh BoxServer whose media folder
 * serves the images. Loaded results are posted to the main thread, so the await helper advances
 * the main looper in 50 ms steps until the view shows a bitmap of the wanted width. The tests
 * cover the order of sources for one image (server, then cache file, then memory), dropping a
 * stale result when a view gets a new URL, list loads held until unlock and limited to a position
 * window, and the recording of plain downloads.
 */
package com.obtazo.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.calsavex.mystyle.TestHost;
import com.calsavex.stub.BoxServer;
import com.obtazo.library.dbhelper.DownloadInfoDbHelper;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.manager.AsyncListImageManager;
import com.obtazo.library.manager.CacheImageManager;
import com.obtazo.library.manager.FileDownLoadManager;
import com.obtazo.library.model.DownloadInfo;
import com.obtazo.library.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadTest {

	private BoxServer server;
	private String media;

	@Before
	public void setUp() throws Exception {
		server = TestHost.startServer();
		media = server.getBaseUrl() + "/media/";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static ImageView view() {
		return new ImageView(RuntimeEnvironment.getApplication());
	}

	private static Bitmap bitmap(ImageView view) {
		// Returns null for anything other than a BitmapDrawable, including no drawable at all, so
		// callers can poll without a failing cast.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	/** Runs the main looper, fades included, until the view shows an image this wide. */
	private static Bitmap await(final ImageView view, final int width) throws Exception {
		TestHost.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return bitmap(view) != null && bitmap(view).getWidth() == width;
		});
		return bitmap(view);
	}

	@Test
	public void imageComesFromServerThenFileThenMemory() throws Exception {
		String url = media + "heads/h1.png";
		ImageView first = view();
		AsyncImageManager.downloadAsync(first, url, 16, 16, R.drawable.icon_defaultuser);
		// Right after the call the placeholder resource is already shown, 48 pixels wide, before
		// the 16 pixel image arrives.
		assertEquals(48, bitmap(first).getWidth()); // the default image while it loads
		Bitmap loaded = await(first, 16);

		// another size is not in memory, and the server is gone: the cache file answers
		server.stop();
		// Size 0 asks for the image at its stored size, which arrives 32 wide. With the server
		// stopped, it can only come from the file written by the first load.
		await(load(url), 32);
		ImageView again = view();
		AsyncImageManager.downloadAsync(again, url, 16, 16, R.drawable.icon_defaultuser);
		// The same URL and size as the first load return the very same Bitmap object at once,
		// without running the looper.
		assertSame(loaded, bitmap(again));
	}

	private static ImageView load(String url) {
		ImageView view = view();
		AsyncImageManager.downloadAsync(view, url, 0, 0, 0);
		return view;
	}

	@Test
	public void secondUrlWinsOverLateFirst() throws Exception {
		String first = media + "heads/h2.png";
		ImageView view = load(first);
		// the first image is decoded and its result posted to the main thread, not run yet
		for (int i = 0; i < 1000 && CacheImageManager.getImageFromCache(first, 0, 0) == null; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(100);
		AsyncImageManager.downloadAsync(view, media + "photos/p1.png", 0, 0, 0);
		// Running the looper now delivers the first URL's late result. The view must show either
		// nothing or the 64 pixel second image, never the first.
		shadowOf(Looper.getMainLooper()).idle();
		// the late first result is dropped
		assertTrue(bitmap(view) == null || bitmap(view).getWidth() == 64);
		await(view, 64);
	}

	@Test
	public void listLoadsWaitForUnlockAndItsWindow() throws Exception {
		AsyncListImageManager list = new AsyncListImageManager();
		ImageView inside = view();
		ImageView outside = view();
		// While the manager is locked, prepared loads are held, so after the pause the first
		// image's cache file does not exist yet.
		list.lock();
		list.prepareLoadImageThread(5, media + "carousel/c1.png", 64, 48, inside, 0, false, null);
		list.prepareLoadImageThread(9, media + "carousel/c2.png", 64, 48, outside, 0, false, null);
		Thread.sleep(300);
		assertFalse(new File(FileUtil.urlToFilename(media + "carousel/c1.png")).exists());
		// The window 4 to 6 lets position 5 load but not position 9, so the outside view stays
		// empty and c2 is never written to a file.
		list.unlock(4, 6);
		await(inside, 64);
		assertNull(outside.getDrawable());
		assertFalse(new File(FileUtil.urlToFilename(media + "carousel/c2.png")).exists());
	}

	@Test
	public void downloadIsRecordedAndFailureGivesNull() throws Exception {
		String url = media + "music/s1.wav";
		File file = FileDownLoadManager.download(url);
		// The downloaded bytes must match the file the stub server serves from its data folder.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/media/music/s1.wav").toPath()),
				Files.readAllBytes(file.toPath()));
		// A missing file gives null and adds no row, so the helper holds exactly one download,
		// with its URL and local path.
		assertNull(FileDownLoadManager.download(media + "none.png"));
		DownloadInfoDbHelper helper = new DownloadInfoDbHelper();
		DownloadInfo row = helper.query().get(0);
		assertEquals(1, helper.query().size());
		helper.close();
		assertEquals(url, row.url);
		assertEquals(file.getPath(), row.path);
	}
}
