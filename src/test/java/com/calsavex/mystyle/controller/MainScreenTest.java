/*
 * Exercises the parts of MainActivity's main screen against a local BoxServer: the song-list
 * header, playback of a recorded file, the queue of shown photos, the singer-show web page, the
 * user guide and QR binding. setUp starts the server, keeps the shadow of each media player that
 * is created and builds a fully set-up MainActivity. Helpers turn drawables, lights and
 * visibilities into short strings for the assertions. Time-driven behaviour is advanced by idling
 * the main looper, and work that finishes later is awaited with TestHost.await.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsavex.mystyle.TestHost;
import com.calsavex.mystyle.bean.QRCode;
import com.calsavex.mystyle.bean.SongsEntity;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForValidQRCode;
import com.calsavex.mystyle.family.R;
import com.calsavex.mystyle.family.launcher.MainActivity;
import com.calsavex.mystyle.family.widget.BlindsView;
import com.calsavex.stub.BoxServer;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private BoxServer server;
	private MainActivity activity;
	private ShadowMediaPlayer player;

	@Before
	public void setUp() throws Exception {
		server = TestHost.startServer();
		// Keeps the shadow of the most recently created MediaPlayer, so after a second start()
		// player refers to the new one.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player = shadow);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void idleFor(long ms) {
		// Advances the main looper's clock by ms and runs the delayed tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static SongsEntity song(String uid, String isDown, int popular, String head) {
		SongsEntity song = new SongsEntity();
		song.uid = uid;
		song.songName = "song " + uid;
		song.nickName = "nick " + uid;
		song.isDown = isDown;
		song.popular = popular;
		song.headPath = head;
		return song;
	}

	private int res(View row, int id) {
		// Gives the drawable resource an ImageView was set from, so rows can be compared by
		// resource id.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Which of a row's eight lights are yellow, as "YYGGGGGG". */
	private String lights(View row) {
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5, R.id.img6, R.id.img7, R.id.img8 }) {
			// '?' marks a light that shows neither drawable, so an unexpected state shows up in
			// the failed string comparison.
			sb.append(res(row, id) == R.drawable.ktv_yellow ? 'Y' : res(row, id) == R.drawable.ktv_gray ? 'G' : '?');
		}
		return sb.toString();
	}

	private String shown(int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			// One character per id: '1' for VISIBLE and '0' otherwise, so INVISIBLE and GONE both
			// count as hidden.
			sb.append(activity.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
		}
		return sb.toString();
	}

	@Test
	public void headerShowsUpToThreeSongsInTheirStates() throws Exception {
		ListHeadViewController head = activity.listHeadViewController;
		View rl1 = activity.findViewById(R.id.rl1), rl2 = activity.findViewById(R.id.rl2), rl3 = activity.findViewById(R.id.rl3);
		SongsEntity playing = song("s1", "0", 60, "heads/h1.png");
		// The playing song is passed as the parent and also sits in the list, at index 1, which
		// gives its row the playing state and the popularity block.
		head.setParentSongsEntity(playing);
		// The header has three rows, so s0, s1 and s2 fill rl1 to rl3.
		head.setList(Arrays.asList(song("s0", "1", 0, null), playing, song("s2", "0", 0, null), song("s3", "1", 0, null)), "已点歌曲");
		assertEquals("已点歌曲", ((TextView) activity.findViewById(R.id.tv_song_list_title)).getText().toString());
		assertEquals("11111", shown(R.id.rl1, R.id.view1, R.id.rl2, R.id.view2, R.id.rl3));
		assertEquals("song s1", ((TextView) rl2.findViewById(R.id.tv_song_name)).getText().toString());
		assertEquals("nick s1", ((TextView) rl2.findViewById(R.id.tv_player_name)).getText().toString());
		// The status icon follows the song: isDown "1" shows the download-finished icon (s0), the
		// parent song shows the playing animation (s1), and isDown "0" shows the loading animation
		// (s2).
		assertEquals(R.drawable.ic_song_download_finished, res(rl1, R.id.iv_song_status));
		assertEquals(R.drawable.animation_song_playing, res(rl2, R.id.iv_song_status));
		assertEquals(R.drawable.animation_loading, res(rl3, R.id.iv_song_status));
		// Popularity 60 lights two of the eight lights, and 5001 below lights all eight.
		assertEquals("YYGGGGGG", lights(rl2));
		assertEquals("60", ((TextView) rl2.findViewById(R.id.txt_popularity)).getText().toString());
		assertEquals(View.VISIBLE, rl2.findViewById(R.id.ll_popularity).getVisibility());
		// While a song plays, only the parent song's row shows its popularity.
		assertEquals(View.GONE, rl1.findViewById(R.id.ll_popularity).getVisibility());
		assertEquals(View.GONE, rl3.findViewById(R.id.ll_popularity).getVisibility());
		// the player's head comes from the media server
		ImageView face = rl2.findViewById(R.id.iv_song_singer_head);
		// The head image loads later. The finish tag marks the end of loading, and the id tag
		// holds the full URL, mediaUrl followed by headPath.
		TestHost.await(() -> Boolean.TRUE.equals(face.getTag(R.id.image_download_tag_finish)));
		assertEquals(Constants.SERVER_URLS.get("mediaUrl") + "heads/h1.png", face.getTag(R.id.image_download_tag_id));

		SongsEntity star = song("s9", "1", 5001, null);
		head.setParentSongsEntity(star);
		// Called without a title. One song shows only rl1 and hides view1, rl2, view2 and rl3.
		head.setList(Arrays.asList(star));
		assertEquals("10000", shown(R.id.rl1, R.id.view1, R.id.rl2, R.id.view2, R.id.rl3));
		assertEquals("YYYYYYYY", lights(rl1));

		head.setParentSongsEntity(null);
		head.setList(Arrays.asList(song("s0", "0", 0, null), song("s2", "1", 0, null)));
		// Two songs show rl1, view1 and rl2 and hide view2 and rl3.
		assertEquals("11100", shown(R.id.rl1, R.id.view1, R.id.rl2, R.id.view2, R.id.rl3));
		// without a playing song the first row keeps its popularity block
		assertEquals(View.VISIBLE, rl1.findViewById(R.id.ll_popularity).getVisibility());
		assertEquals(View.GONE, rl2.findViewById(R.id.ll_popularity).getVisibility());
	}

	@Test
	public void recordedFilePlaysAndStops() throws Exception {
		RecordedVideoController recorded = activity.recordedVideoController;
		View frame = activity.findViewById(R.id.fl_recorded);
		// The frame is laid out 4:3 with width = height * 4 / 3, so a height of 360 gives a width
		// of 480.
		assertEquals(frame.getLayoutParams().height * 4 / 3, frame.getLayoutParams().width);
		String path = new File("stubs/server/data/media/music/s1.wav").getAbsolutePath();
		// MediaInfo(5000, 0) means a 5000 ms duration and no preparation delay. It is registered
		// for this path so the player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// The frame shows at once, while isRunning only turns true once the player has started.
		recorded.start(path);
		assertEquals(View.VISIBLE, frame.getVisibility());
		TestHost.await(recorded::isRunning);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(DataSource.toDataSource(path), player.getDataSource());
		// stop() makes the frame INVISIBLE, not GONE, and stops the player.
		recorded.stop();
		assertEquals(View.INVISIBLE, frame.getVisibility());
		assertFalse(recorded.isRunning());
		assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());

		// a pause asked while the start is still preparing waits for it
		Semaphore preparing = new Semaphore(0);
		Semaphore prepared = new Semaphore(0);
		// The provider blocks preparation: it releases preparing when preparation begins and then
		// waits for prepared, so the test can call pause() while start() is still preparing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			preparing.release();
			prepared.acquireUninterruptibly();
			return new ShadowMediaPlayer.MediaInfo(5000, 0);
		});
		recorded.start(path + ".2");
		assertTrue(preparing.tryAcquire(10, TimeUnit.SECONDS));
		recorded.pause();
		// The 200 ms sleep lets the pause arrive before preparation ends. Once released, the
		// player ends PAUSED rather than STARTED.
		Thread.sleep(200);
		prepared.release();
		TestHost.await(recorded::isPause);
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
	}

	@Test
	public void queuedPhotosShowWithTheirNamesOneAfterAnother() throws Exception {
		BlindsView view = activity.findViewById(R.id.bv_show_image);
		TextView name = (TextView) view.getChildAt(1);
		ImageView image = (ImageView) view.getChildAt(0);
		String media = Constants.SERVER_URLS.get("mediaUrl");
		// The photo is shown once it has loaded, with its name in the BlindsView's second child.
		activity.showImageController.addImage(media + "photos/p1.png", "小明");
		TestHost.await(() -> view.getVisibility() == View.VISIBLE);
		assertEquals("小明", name.getText().toString());
		assertTrue(image.getDrawable() != null);
		activity.showImageController.addImage(media + "photos/p3.png", "小红");
		// After 3000 ms the second photo is still queued behind the first; 2000 ms later (5000 ms
		// in all) it has taken the first one's place.
		idleFor(3000);
		assertEquals("小明", name.getText().toString());
		idleFor(2000);
		TestHost.await(() -> view.getVisibility() == View.VISIBLE && "小红".equals(name.getText().toString()));
		assertTrue(image.getDrawable() != null);
	}

	/** The photos handed to the page's javacalljs, after checking the media URL before them. */
	private List<String> photosSent(WebView web) {
		// The URL has the form javascript:javacalljs('MEDIA@@P1;P2;...'). substring(23) skips the
		// 23 characters of "javascript:javacalljs('" and length - 2 drops the closing "')".
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("javascript:javacalljs('") && url.endsWith("')"));
		String[] parts = url.substring(23, url.length() - 2).split("@@");
		assertEquals(Constants.SERVER_URLS.get("mediaUrl"), parts[0]);
		return Arrays.asList(parts[1].split(";"));
	}

	@Test
	public void singerShowPadsApprovedPhotosWithDefaults() throws Exception {
		SingerShowController singer = activity.singerShowController;
		WebView web = activity.findViewById(R.id.wv_singer_show);
		// The default photos arrive from the server after start-up, and the padding needs them, so
		// the test waits until they are there.
		TestHost.await(() -> singer.singerDefaultPhotos != null);
		singer.setSingerPhoto("u1");
		// The page loads first and receives its photo list in a later javascript call, hence the
		// 1000 ms idle.
		TestHost.await(() -> "file:///android_asset/defualt/photo.html".equals(shadowOf(web).getLastLoadedUrl()));
		idleFor(1000);
		List<String> sent = photosSent(web);
		// p2 failed its audit; the stand-in's two default pictures fill up
		assertEquals(Arrays.asList("photos/640_p1.png", "photos/640_p3.png"), sent.subList(0, 2));
		// The padding defaults come in no fixed order, so they are compared as a set.
		assertEquals(new HashSet<>(Arrays.asList("carousel/640_c1.png", "carousel/640_c2.png")), new HashSet<>(sent.subList(2, 4)));
		assertEquals(4, sent.size());
		// The player id reaches the server as the playerId parameter.
		assertEquals("u1", server.received("/userHandler/photoListByPlayer").get(0).get("playerId"));

		List<String> defaults = new ArrayList<>();
		for (int i = 0; i < 12; i++) {
			defaults.add("http://h/d" + i + ".png");
		}
		// With twelve defaults and no approved photos for this player, ten distinct defaults are
		// sent, each with ?imageView2/1/w/640x480 appended.
		singer.singerDefaultPhotos = defaults;
		singer.setSingerPhoto("nobody");
		// Waiting for the second request makes sure the load checked here is the one for nobody,
		// because the page URL is the same for every load.
		TestHost.await(() -> server.received("/userHandler/photoListByPlayer").size() == 2
				&& "file:///android_asset/defualt/photo.html".equals(shadowOf(web).getLastLoadedUrl()));
		idleFor(1000);
		sent = photosSent(web);
		assertEquals(10, new HashSet<>(sent).size());
		for (String photo : sent) {
			assertTrue(photo, photo.matches("http://h/d\\d+\\.png\\?imageView2/1/w/640x480"));
		}
		// a singer's photos are asked for once
		singer.setSingerPhoto("u1");
		idleFor(1000);
		assertEquals("photos/640_p1.png", photosSent(web).get(0));
		// The count is still two, and u1's list comes back with p1 first again.
		assertEquals(2, server.received("/userHandler/photoListByPlayer").size());
	}

	@Test
	public void guideShowsPagesAndHides() {
		UserGuideController guide = UserGuideController.getInstance();
		ColorDrawable qr = new ColorDrawable(0xFF000000);
		guide.setQrCode(qr);
		// setQrCode puts the same drawable into both QR image views.
		assertSame(qr, ((ImageView) activity.findViewById(R.id.iv_qr_code_download)).getDrawable());
		assertSame(qr, ((ImageView) activity.findViewById(R.id.iv_qr_code_include_group)).getDrawable());
		assertFalse(guide.isShowing());
		guide.show();
		assertTrue(guide.isShowing());
		// With these pages showNext goes 0, 1 and back to 0.
		guide.showNext();
		assertEquals(1, guide.getDisplayedChild());
		guide.showNext();
		assertEquals(0, guide.getDisplayedChild());
		guide.setDisplayedChild(1);
		assertEquals(1, guide.getDisplayedChild());
		guide.hide();
		assertFalse(guide.isShowing());
	}

	private static BoxCommandBodyForValidQRCode body(String requestId, String qr, String group) {
		// Gson's lenient parsing accepts the unquoted keys and the single quotes. groupGuid and
		// groupName are derived from group, so g1 gives guid-g1 and name-g1.
		return new Gson().fromJson("{requestId:'" + requestId + "',QRCode:'" + qr + "',groupId:'" + group
				+ "',groupGuid:'guid-" + group + "',groupName:'name-" + group + "',placeType:1}", BoxCommandBodyForValidQRCode.class);
	}

	@Test
	public void qrBindStoresTheGroupOnlyWhenTheCodeMatches() throws Exception {
		ValidateQRCodeController validate = ValidateQRCodeController.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		QRCode code = new QRCode("box-qr");
		List<String> heard = new ArrayList<>();
		QRCodeScanListener listener = (result, resetGroup) -> heard.add(result + "/" + resetGroup);
		UserGuideController.getInstance().show();
		// A bind with an empty requestId reaches neither the server nor the listener: the sent
		// list starts at r1, and the first result heard is r2's.
		validate.bind(activity, body("", "box-qr", "g0"), code, listener);
		validate.bind(activity, body("r1", "box-qr", "g1"), code, activity);
		// The matching bind hides the guide once it has stored the group id, guid, name and place
		// type in the default preferences.
		TestHost.await(() -> !UserGuideController.getInstance().isShowing());
		assertEquals("g1", prefs.getString("group_id", null));
		assertEquals("guid-g1", prefs.getString("group_guid", null));
		assertEquals("name-g1", prefs.getString("group_name", null));
		assertEquals(1, prefs.getInt("place_type", 0));

		validate.bind(activity, body("r2", "box-qr", "g2"), code, listener);
		TestHost.await(() -> heard.size() == 1);
		validate.bind(activity, body("r3", "other-qr", "g3"), code, listener);
		TestHost.await(() -> heard.size() == 2);
		validate.scan(activity, body("r4", "box-qr", "g4"), code, listener);
		TestHost.await(() -> heard.size() == 3);
		// a new group resets it; the scan never does
		assertEquals(Arrays.asList("true/true", "false/true", "true/false"), heard);
		assertEquals("g2", prefs.getString("group_id", null));
		// last_group_id follows group_id to g2, and neither the failed bind nor the scan of g4
		// changes them.
		assertEquals("g2", prefs.getString("last_group_id", null));
		List<String> sent = new ArrayList<>();
		for (Map<String, String> request : server.received("/box/notifyVerifyResult")) {
			sent.add(request.get("requestId") + ":" + request.get("status"));
		}
		// Each bind with a requestId and the scan report once: status 1 for a matching code and 2
		// for a mismatch.
		assertEquals(Arrays.asList("r1:1", "r2:1", "r3:2", "r4:1"), sent);
	}
}
