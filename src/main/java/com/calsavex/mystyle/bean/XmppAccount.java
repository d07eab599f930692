/*
 * Holds the XMPP login and chat-server details. Both getInstance variants fill and return the same
 * shared object: one reads the default preferences and the other reads a JSON object. Only the
 * account, password and uid are filled there. The server URL, port and domain stay as last set
 * through their setters.
 */
package com.calsavex.mystyle.bean;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calsavex.mystyle.application.MApplication;
import com.obtazo.library.abs.AbsModel;

import org.json.JSONObject;

/**
 * @ClassName: XmppAccount
 * @Description: Account帐号信息
 */

public class XmppAccount extends AbsModel {
	public static final String PASSWORD = "password";
	public static final String USER_ACCOUNT = "userAccount";
	public static final String UID = "uid";
	public static final String CHAT_SERVER_URL = "chatServerUrl";
	public static final String CHAT_SERVER_PORT = "chatServerPort";
	public static final String CHAT_SERVER_DOMAIN = "chatServerDomain";

	private static final long serialVersionUID = 1L;
	/**
	 * This one object is shared by both getInstance methods, so a caller holding it sees later
	 * reloads.
	 */
	private static final XmppAccount instance = new XmppAccount();

	private String userAccount;
	private String password;
	private String uid;
	private String chatServerUrl;
	private int chatServerPort;
	private String chatServerDomain;

	private XmppAccount() {

	}

	public static XmppAccount getInstance() {
		// Each call reloads the three login fields from the default preferences, using "" for any
		// that are missing.
		SharedPreferences sPrefs = PreferenceManager
				.getDefaultSharedPreferences(MApplication.getInstance()
						.getApplicationContext());
		instance.setUserAccount(sPrefs.getString(USER_ACCOUNT, ""));
		instance.setPassword(sPrefs.getString(PASSWORD, ""));
		instance.setUid(sPrefs.getString(UID, ""));
		return instance;
	}

	public static XmppAccount getInstance(JSONObject json) {
		// Missing JSON keys become "". Nothing is written back to preferences here.
		instance.userAccount = json.optString(USER_ACCOUNT);
		instance.password = json.optString(PASSWORD);
		instance.uid = json.optString(UID);
		return instance;
	}

	/**
	 * Unlike getInstance, this creates a separate object, so the shared instance is not changed.
	 */
	public XmppAccount(String userAccount, String password, String uid) {
		super();
		this.userAccount = userAccount;
		this.password = password;
		this.uid = uid;
	}

	public String getChatServerDomain() {
		return chatServerDomain;
	}

	public void setChatServerDomain(String chatServerDomain) {
		this.chatServerDomain = chatServerDomain;
	}

	public int getChatServerPort() {
		return chatServerPort;
	}

	public void setChatServerPort(int chatServerPort) {
		this.chatServerPort = chatServerPort;
	}

	public String getChatServerUrl() {
		return chatServerUrl;
	}

	public void setChatServerUrl(String chatServerUrl) {
		this.chatServerUrl = chatServerUrl;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String toString() {
		return "XmppAccount [userAccount=" + userAccount + ", password="
				+ password
				+ "]";
	}
}
