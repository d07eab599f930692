/*
 * Runs the app's HTTP tasks against a BoxServer started fresh for each test, and captures each
 * task's callbacks in Rec. Rec's run starts a task and blocks until a completion or failure
 * callback arrives. The tests check both what the tasks parse from the answers and, through
 * server.received, which parameters reached each endpoint. The failure test points the static
 * Constants.REQUEST_URL and the appServer entry of Constants.SERVER_URLS at other servers, so it
 * depends on the tasks reading those shared values.
 */
package com.calsavex.mystyle.family.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calsavex.mystyle.TestHost;
import com.calsavex.mystyle.abs.HuuhooTask;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.bean.GroupLiveCheck;
import com.calsavex.mystyle.bean.KtvInfo;
import com.calsavex.mystyle.bean.Photo;
import com.calsavex.mystyle.bean.TokenModel;
import com.calsavex.mystyle.bean.VodList;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.family.task.GetStoresListByPinyinTask.GetStoreListByPinYinRequest;
import com.calsavex.mystyle.family.task.ReceiveBoxMsgBySongTask.ReceiveBoxMsgBySongRequest;
import com.calsavex.mystyle.family.task.ReceiveStageEffectiveFromBoxTask.ReceiveStageEffectiveFromBoxRequest;
import com.calsavex.mystyle.family.task.SetBoxLinkVODStatusTask.SetBoxLinkVODStatusRequest;
import com.calsavex.stub.BoxServer;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {

	/** Records what a task told its listener. */
	static class Rec<T> implements LoadMoreRefreshable<T> {
		T result, more;
		String message;
		int code;
		boolean canceled, done;

		public Context getContext() { return RuntimeEnvironment.getApplication(); }
		public void onTaskComplete(T r) { result = r; done = true; }
		public void onTaskLoadMoreComplete(T r) { more = r; done = true; }
		public void onTaskFailed(String m, int c) { message = m; code = c; done = true; }
		public void onTaskCancel() { canceled = true; }

		/**
		 * Clears done and result before starting, so a value from an earlier task cannot satisfy
		 * the wait. more, message and code are not cleared and keep what the previous call left
		 * until a new callback overwrites them. Only result is returned, so a load-more answer
		 * comes back as null and has to be read from more.
		 */
		T run(HuuhooTask<?> task) throws Exception {
			done = false;
			result = null;
			task.start();
			TestHost.await(() -> done);
			return result;
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();
	private BoxServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void serverParametersAndLists() throws Exception {
		Rec<BaseBoxModel<HashMap<String, String>>> urls = new Rec<>();
		// The test expects the server list to name the stub server's own base URL as appServer.
		assertEquals(server.getBaseUrl(), urls.run(new GetServerUrlsTask(app, urls)).getItems().get("appServer"));

		Rec<ArrayList<KtvInfo>> stores = new Rec<>();
		GetStoreListByPinYinRequest page = new GetStoreListByPinYinRequest("h");
		// With count 2 the first page holds two stores, so index 1 is the second one, with uid
		// st2.
		page.count = 2;
		assertEquals("st2", stores.run(new GetStoresListByPinyinTask(stores, page)).get(1).uid);
		// Moving start to 2 makes the task answer through onTaskLoadMoreComplete, so run returns
		// null and the single remaining store lands in more. The second recorded request shows
		// start and count sent as strings.
		page.start = 2;
		assertNull(stores.run(new GetStoresListByPinyinTask(stores, page)));
		assertEquals(1, stores.more.size());
		assertEquals("红歌会", stores.more.get(0).name);
		assertEquals(Map.of("pinyin", "h", "start", "2", "count", "2"), server.received("/box/getStoresListByPinyin").get(1));

		Rec<TokenModel> token = new Rec<>();
		GetUploadPhotosTokenTask.GetUploadPhotosTokenRequest ext = new GetUploadPhotosTokenTask.GetUploadPhotosTokenRequest("jpg", 1);
		// The expected token prefix carries both values given in the request, which shows they
		// reached the server.
		assertTrue(token.run(new GetUploadPhotosTokenTask(app, ext, token)).token.startsWith("upload-1-jpg-"));

		// the commodity list has no listener: the call itself is what shows
		new GetVirtualCommodityListTask(app).start();
		TestHost.await(() -> server.received("/commodityHandler/getVirtualCommodityList").size() == 1);

		Rec<ArrayList<Photo>> photos = new Rec<>();
		PhotoListByPlayerTask.PhotoListByPlayerRequest player = new PhotoListByPlayerTask.PhotoListByPlayerRequest("u1", 100);
		ArrayList<Photo> list = photos.run(new PhotoListByPlayerTask(app, player, photos));
		assertEquals(3, list.size());
		assertEquals("photos/p3.png", list.get(2).photoPath);
	}

	@Test
	public void boxReportsAndLive() throws Exception {
		Rec<BaseBoxModel<VodList>> vod = new Rec<>();
		GetVodListByDeviceIdTask.GetVodListByDeviceIdRequest box1 = new GetVodListByDeviceIdTask.GetVodListByDeviceIdRequest("box-1", 0, 20);
		// Before the download report, the first song of box-1 is listed with isDown "0".
		assertEquals("0", vod.run(new GetVodListByDeviceIdTask(app, box1, vod)).getItems().vodList.get(0).isDown);
		Rec<Boolean> ok = new Rec<>();
		int downloaded = ReceiveBoxMsgBySongTask.ReceiveBoxMsgBySongType.DOWNLOAD_COMPLETE.getValue();
		// Reports DOWNLOAD_COMPLETE for song s1. The next listing shows the first song as "1",
		// with a total of three.
		assertTrue(ok.run(new ReceiveBoxMsgBySongTask(app, new ReceiveBoxMsgBySongRequest("box-1", "s1", downloaded), ok)));
		VodList after = vod.run(new GetVodListByDeviceIdTask(app, box1, vod)).getItems();
		assertEquals(3, after.total);
		assertEquals("1", after.vodList.get(0).isDown);

		OperaCommandTask.OperaCommandRequest cmd = new OperaCommandTask.OperaCommandRequest();
		cmd.type = 5;
		cmd.boxId = "box-1";
		assertTrue(ok.run(new OperaCommandTask(app, cmd, ok)));
		// The request never set isKtv, yet the server received "1", so the task supplies that
		// value on its own.
		assertEquals("1", server.received("/vod/operaCommand").get(0).get("isKtv"));
		assertTrue(ok.run(new SwitchModeByDeviceIdTask(app, new SwitchModeByDeviceIdTask.SwitchModeByDeviceIdRequest("box-1", 0), ok)));
		assertEquals("0", server.received("/box/switchModeByDeviceId").get(0).get("type"));
		SetBoxLinkVODStatusRequest link = new SetBoxLinkVODStatusRequest(SetBoxLinkVODStatusRequest.CONNECTED, "box-1");
		assertTrue(ok.run(new SetBoxLinkVODStatusTask(app, link, ok)));
		// Map equality means exactly these two parameters went out, with CONNECTED sent as status
		// "1".
		assertEquals(Map.of("boxId", "box-1", "status", "1"), server.received("/song/setBoxLinkVODStatus").get(0));
		assertTrue(ok.run(new ReceiveStageEffectiveFromBoxTask(app, new ReceiveStageEffectiveFromBoxRequest("box-1", "e1", "text"), ok)));
		assertEquals("e1", server.received("/propHandler/receiveStageEffectiveFromBox").get(0).get("effectiveId"));
		assertTrue(ok.run(new ProofreadResultTask(app, new ProofreadResultTask.ProofreadResult("1", "r1"), ok)));
		ReceiveBoxVideoTask.ReceiveBoxVideoRequest video = new ReceiveBoxVideoTask.ReceiveBoxVideoRequest();
		video.deviceId = "box-1";
		video.path = "/1.mp4";
		video.size = 10;
		assertTrue(ok.run(new ReceiveBoxVideoTask(app, video, ok)));
		assertEquals("10", server.received("/vod/receiveBoxVideo").get(0).get("size"));

		Rec<BaseBoxModel<GroupLiveCheck>> live = new Rec<>();
		LiveForGroupTask.LiveForGroupTaskRequest group = new LiveForGroupTask.LiveForGroupTaskRequest("g1", 1, "v1", "v", "", "s", "c");
		// Starting a group live returns the liveid that both the notice and the END call reuse.
		String liveid = live.run(new LiveForGroupTask(app, group, GroupLiveCheck.StartOrEnd.START, live)).getItems().liveid;
		NoticeGroupLivingTask.NoticeGroupLivingTaskRequest notice = new NoticeGroupLivingTask.NoticeGroupLivingTaskRequest(liveid, "v1");
		assertTrue(ok.run(new NoticeGroupLivingTask(app, notice, ok)));
		group.setLiveid(liveid);
		// After END the same liveid comes back, and a new notice for it answers false, so notices
		// succeed only while the live is running.
		assertEquals(liveid, live.run(new LiveForGroupTask(app, group, GroupLiveCheck.StartOrEnd.END, live)).getItems().liveid);
		assertFalse(ok.run(new NoticeGroupLivingTask(app, notice, ok)));
	}

	@Test
	public void failures() throws Exception {
		Rec<Boolean> r = new Rec<>();
		// no requestId: the answer has no flag
		r.run(new ProofreadResultTask(app, new ProofreadResultTask.ProofreadResult("1"), r));
		// The missing flag is reported as ERROR_PARSE, and the latest toast is not that failure's
		// message.
		assertEquals(HuuhooTask.ERROR_PARSE, r.code);
		assertFalse(r.message.equals(ShadowToast.getTextOfLatestToast()));
		int toasts = ShadowToast.shownToastCount();
		Constants.REQUEST_URL = server.getBaseUrl() + "/none";
		r.run(new SwitchModeByDeviceIdTask(app, new SwitchModeByDeviceIdTask.SwitchModeByDeviceIdRequest("box-1", 1), r));
		assertEquals(404, r.code);
		// The toast can appear after onTaskFailed has ended the wait, so the test counts toasts
		// first and waits for the count to rise.
		TestHost.await(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(r.message, ShadowToast.getTextOfLatestToast());

		// fails its first request, answers each after a pause
		AtomicInteger hits = new AtomicInteger();
		HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		flaky.createContext("/", ex -> {
			byte[] body = "{\"items\":{\"status\":\"1\"}}".getBytes();
			try {
				// The pause keeps each answer slow, so the first pinyin task below is still in
				// flight when the second one starts.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Only the first hit gets a 500; each later hit gets a 200, with the same body every
			// time.
			ex.sendResponseHeaders(hits.getAndIncrement() == 0 ? 500 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		flaky.start();
		String base = "http://127.0.0.1:" + flaky.getAddress().getPort();
		try {
			Constants.SERVER_URLS.put("appServer", base);
			// The stage-effect task goes to the appServer entry. The 500 followed by the 200
			// leaves hits at 2 and the task still reports true, so the task repeats a failed
			// request.
			assertTrue(r.run(new ReceiveStageEffectiveFromBoxTask(app, new ReceiveStageEffectiveFromBoxRequest("box-1", "e1", "text"), r)));
			assertEquals(2, hits.get());

			Constants.REQUEST_URL = base;
			Rec<ArrayList<KtvInfo>> first = new Rec<>(), second = new Rec<>();
			// The first pinyin task is started without waiting. Starting a second task of the same
			// kind cancels it, so first sees onTaskCancel and never a completion.
			new GetStoresListByPinyinTask(first, new GetStoreListByPinYinRequest("h")).start();
			// The flaky body holds no store list, so the second task completes with an empty list.
			assertTrue(second.run(new GetStoresListByPinyinTask(second, new GetStoreListByPinYinRequest("h"))).isEmpty());
			assertTrue(first.canceled);
			assertFalse(first.done);
		} finally {
			flaky.stop(0);
		}
	}
}
