/*
 * request sends the parameters built by encode and returns the status, with the answer's text
 * added to body; download returns the raw bytes of a 200 answer. Both use the same connect and
 * read timeouts, read through readAll and disconnect in a finally block.
 */
package com.obtazo.library.manager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP calls: parameters go in the query string for get and in a form body for post.
 */
public final class HttpManger {

	public enum MethodType {
		get, post
	}

	/**
	 * In milliseconds, used for both connect and read.
	 */
	private static final int TIMEOUT = 15 * 1000;

	private HttpManger() {
	}

	/**
	 * Sends the request and puts the answer's text into body.
	 *
	 * @return the HTTP status code
	 */
	public static int request(String url, MethodType method, Map<String, String> params, StringBuilder body)
			throws IOException {
		String query = encode(params);
		if (method == MethodType.get && query.length() > 0) {
			url = url + (url.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// For post the encoded parameters are the body; an empty map sends an empty body.
			if (method == MethodType.post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			// Status 400 and up reads the error stream, which may be null, leaving body untouched.
			// body is added to, never cleared.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				body.append(new String(readAll(in), "UTF-8"));
			}
			return code;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Fetches url into a byte array; an answer other than 200 is an IOException.
	 */
	public static byte[] download(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Any status other than 200, even another 2xx, fails.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			return readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	private static String encode(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// A null value is sent as empty: {k: null} gives "k=".
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// read gives -1 at end of stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			// The stream is closed even when reading fails.
			in.close();
		}
	}
}
