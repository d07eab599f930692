package com.calsavex.mystyle.common;

import android.os.Build;

import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.bean.XmppAccount;
import com.calsavex.mystyle.family.R;
import com.obtazo.library.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class Constants {

	private Constants() {
	}

	/**
	 * The business server's entry address, from the request_url setting.
	 */
	public static String REQUEST_URL = MApplication.getInstance().getString(R.string.request_url);

	/**
	 * The server parameters that LoadingActivity fetched: appServer, mediaUrl, imageCutCmd and the
	 * chat server's XmppAccount.CHAT_SERVER_* keys.
	 */
	public static HashMap<String, String> SERVER_URLS = new HashMap<String, String>();

	/**
	 * A popularity level: a song above value lights the next light.
	 */
	public static final class Level {
		public final int value;

		Level(int value) {
			this.value = value;
		}
	}

	/**
	 * Eight popularity levels, ascending.
	 */
	public static final List<Level> list_level = new ArrayList<Level>();

	static {
		for (int value : new int[] { 10, 50, 100, 200, 500, 1000, 2000, 5000 }) {
			list_level.add(new Level(value));
		}
	}

	/**
	 * The models of the karaoke box's own hardware.
	 */
	private static final List<String> BOX_MODELS = Arrays.asList("MYSTYLE-BOX", "MYSTYLE-BOX2");

	public static boolean isLegelDevice() {
		return BOX_MODELS.contains(Build.MODEL);
	}

	/**
	 * The stored account, pointed at the chat server of SERVER_URLS; null while no account is
	 * stored.
	 */
	public static XmppAccount getCurrentXmppAccount() {
		XmppAccount account = XmppAccount.getInstance();
		if (StringUtil.isEmpty(account.getUserAccount())) {
			return null;
		}
		account.setChatServerUrl(SERVER_URLS.get(XmppAccount.CHAT_SERVER_URL));
		String port = SERVER_URLS.get(XmppAccount.CHAT_SERVER_PORT);
		account.setChatServerPort(StringUtil.isEmpty(port) ? 5222 : Integer.parseInt(port));
		account.setChatServerDomain(SERVER_URLS.get(XmppAccount.CHAT_SERVER_DOMAIN));
		return account;
	}
}
