package com.testin.agent.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the crash SDK's HTTP client (the SDK's code can't be had).
 */
public final class k {

	private k() {
	}

	/**
	 * Posts body as JSON to url, with the action as a query parameter; timeout in ms.
	 *
	 * @return the answer's text, or null when the post fails or is not answered with 200
	 */
	public static String a(String url, String body, String action, int timeout) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url + "?action=" + URLEncoder.encode(action, "UTF-8"))
					.openConnection();
			try {
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = conn.getInputStream();
				try {
					return new String(in.readAllBytes(), "UTF-8");
				} finally {
					in.close();
				}
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
