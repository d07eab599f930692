package com.calsavex.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the box's business server (a server that commands the boxes; not rebuilt here).
 * It answers every path the app's tasks call, from what each request says and what it was told
 * before, keeps every request it gets, and serves the media files of its data folder under
 * /media/. Its few stores, songs, photos and pictures are in data/boxserver.json.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.calsavex.stub.BoxServer
 * (port 8090 and stubs/server/data unless given as arguments).
 */
public final class BoxServer {

	private static final String[] SONG_STATES = { "queued", "downloaded", "playing", "ended" };

	private final HttpServer http;
	private final File dataDir;
	private final JsonObject data;
	private final Map<String, List<Map<String, String>>> received = new HashMap<String, List<Map<String, String>>>();
	/** deviceId/songId -> 0 queued, 1 downloaded, 2 playing, 3 ended */
	private final Map<String, Integer> songStates = new HashMap<String, Integer>();
	private final Map<String, String> lives = new HashMap<String, String>();
	private int nextId = 1;

	public BoxServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		data = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "boxserver.json").toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		BoxServer server = new BoxServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
				new File(args.length > 1 ? args[1] : "stubs/server/data"));
		server.start();
		System.out.println("BoxServer on " + server.getBaseUrl());
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/**
	 * The parameters of each request to path, in the order they came.
	 */
	public synchronized List<Map<String, String>> received(String path) {
		List<Map<String, String>> list = received.get(path);
		return list == null ? Collections.<Map<String, String>>emptyList() : new ArrayList<Map<String, String>>(list);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/media/")) {
				serveMedia(exchange, path.substring("/media/".length()));
				return;
			}
			byte[] body = readAll(exchange.getRequestBody());
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			String text = new String(body, StandardCharsets.UTF_8);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				params.putAll(parse(text));
			} else if (body.length > 0) {
				params.put("body", text);
			}
			Object answer;
			synchronized (this) {
				List<Map<String, String>> list = received.get(path);
				if (list == null) {
					received.put(path, list = new ArrayList<Map<String, String>>());
				}
				list.add(params);
				answer = answer(path, params);
			}
			if (answer == null) {
				send(exchange, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 200, "application/json; charset=utf-8", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The answer's JSON for path, or null for a path this server does not have.
	 */
	private Object answer(String path, Map<String, String> p) {
		Map<String, Object> items = new LinkedHashMap<String, Object>();
		switch (path) {
		case "/box/getServerParameters":
			String base = getBaseUrl();
			items.put("appServer", base);
			items.put("mediaUrl", base + "/media/");
			items.put("imageCutCmd", "imageView2/1/w/");
			items.put("chatServerUrl", "127.0.0.1");
			items.put("chatServerPort", "5222");
			items.put("chatServerDomain", "localhost");
			break;
		case "/box/getStoresListByPinyin":
			List<JsonElement> stores = new ArrayList<JsonElement>();
			String letter = p.getOrDefault("pinyin", "").toLowerCase();
			for (JsonElement store : data.getAsJsonArray("stores")) {
				if (store.getAsJsonObject().get("pinyin").getAsString().startsWith(letter)) {
					stores.add(store);
				}
			}
			items.put("storesList", page(stores, p));
			break;
		case "/tokenHandler/getUploadPhotosToken":
			items.put("token", "upload-" + p.get("type") + "-" + p.get("imageExts") + "-" + nextId++);
			break;
		case "/commodityHandler/getVirtualCommodityList":
			return Collections.singletonMap("items", data.getAsJsonArray("commodities"));
		case "/vod/getVodListByDeviceId":
			List<JsonElement> songs = new ArrayList<JsonElement>();
			for (JsonElement element : data.getAsJsonArray("songs")) {
				JsonObject song = element.getAsJsonObject().deepCopy();
				if (song.get("deviceId").getAsString().equals(p.get("deviceId"))) {
					int state = songState(p.get("deviceId"), song.get("uid").getAsString());
					if (state < 3) {
						song.addProperty("isDown", state >= 1 ? "1" : "0");
						song.addProperty("state", SONG_STATES[state]);
						songs.add(song);
					}
				}
			}
			items.put("total", songs.size());
			items.put("vodList", page(songs, p));
			break;
		case "/vod/receiveBoxMsgBySong":
			boolean known = false;
			for (JsonElement song : data.getAsJsonArray("songs")) {
				known |= song.getAsJsonObject().get("uid").getAsString().equals(p.get("songId"))
						&& song.getAsJsonObject().get("deviceId").getAsString().equals(p.get("deviceId"));
			}
			int type = Integer.parseInt(p.getOrDefault("type", "0"));
			if (known && type >= 1 && type <= 3) {
				songStates.put(p.get("deviceId") + "/" + p.get("songId"), type);
			}
			items.put("status", known ? "1" : "0");
			break;
		case "/vod/receiveBoxVideo":
		case "/propHandler/receiveStageEffectiveFromBox":
			items.put("status", isEmpty(p.get(path.startsWith("/vod") ? "path" : "effectiveId")) ? "0" : "1");
			break;
		case "/vod/operaCommand":
			items.put("status", isEmpty(p.get("boxId")) && isEmpty(p.get("groupId")) ? 0 : 1);
			break;
		case "/groupHandler/startLiveForGroup":
			String liveid = "live-" + nextId++;
			lives.put(liveid, p.get("groupid"));
			items.put("liveid", liveid);
			break;
		case "/groupHandler/endLiveForGroup":
			lives.remove(p.get("liveid"));
			items.put("liveid", p.get("liveid"));
			break;
		case "/groupHandler/noticeGroupLiving":
			items.put("status", lives.containsKey(p.get("liveid")) ? "0" : "1");
			break;
		case "/userHandler/photoListByPlayer":
			List<JsonElement> photos = new ArrayList<JsonElement>();
			for (JsonElement photo : data.getAsJsonArray("photos")) {
				if (photo.getAsJsonObject().get("playerId").getAsString().equals(p.get("playerId"))) {
					photos.add(photo);
				}
			}
			items.put("status", "1");
			items.put("photoList", page(photos, p));
			break;
		case "/box/notifyVerifyResult":
			if (!isEmpty(p.get("requestId"))) {
				items.put("flag", "1".equals(p.get("status")));
			}
			break;
		case "/song/setBoxLinkVODStatus":
		case "/box/switchModeByDeviceId":
			String value = p.get(path.startsWith("/song") ? "status" : "type");
			items.put("status", "0".equals(value) || "1".equals(value) ? "1" : "0");
			break;
		case "/box/getCarouselPics":
			JsonElement pics = data.getAsJsonObject("carousel").get(p.getOrDefault("type", ""));
			items.put("picUrl", pics == null ? new JsonArray() : pics);
			break;
		case "/cpi/crash":
			return Collections.singletonMap("en", 0);
		default:
			return null;
		}
		return Collections.singletonMap("items", items);
	}

	/**
	 * The last state a song report set: 0 queued, 1 downloaded, 2 playing, 3 ended.
	 */
	private int songState(String deviceId, String songId) {
		Integer state = songStates.get(deviceId + "/" + songId);
		return state == null ? 0 : state;
	}

	private static List<JsonElement> page(List<JsonElement> list, Map<String, String> p) {
		int start = Math.min(list.size(), Integer.parseInt(p.getOrDefault("start", "0")));
		int count = Integer.parseInt(p.getOrDefault("count", "20"));
		return list.subList(start, Math.min(list.size(), start + count));
	}

	/**
	 * A file of data/media; a "640_" cut of a picture is served from the picture itself.
	 */
	private void serveMedia(HttpExchange exchange, String path) throws IOException {
		File root = new File(dataDir, "media").getCanonicalFile();
		File file = new File(root, path).getCanonicalFile();
		if (!file.isFile()) {
			file = new File(file.getParentFile(), file.getName().replaceFirst("^640_", ""));
		}
		if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		send(exchange, 200, Files.probeContentType(file.toPath()), Files.readAllBytes(file.toPath()));
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
