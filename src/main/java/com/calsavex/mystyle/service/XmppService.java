/*
 * On the first start command, builds a chat connection from the stored account and the chat server
 * settings in Constants. It then registers a listener that turns each incoming chat body into a
 * box message broadcast, and connects and logs in on a separate thread. Later start commands reuse
 * that connection, and onDestroy disconnects it. Without a stored account, or with settings the
 * builder rejects, the service stops itself.
 */
package com.calsavex.mystyle.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.calsavex.mystyle.bean.XmppAccount;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.receiver.BoxBroadcastAction;
import com.huuhoo.lib.chat.message.TVBoxMessage;
import com.huuhoo.lib.chat.storage.ChatMessageEntityItem;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONException;
import org.jxmpp.jid.EntityBareJid;

/**
 * Keeps the box logged in to the chat server and broadcasts each box message it receives.
 */
public class XmppService extends Service {

	private static final String TAG = "XmppService";

	private XMPPTCPConnection connection;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// connection doubles as the started flag, so a repeated start command neither builds a
		// second connection nor logs in again.
		if (connection == null) {
			final XmppAccount account = Constants.getCurrentXmppAccount();
			if (account == null) {
				stopSelf();
				return START_NOT_STICKY;
			}
			try {
				connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
						.setHost(account.getChatServerUrl())
						.setPort(account.getChatServerPort())
						.setXmppDomain(account.getChatServerDomain())
						.setUsernameAndPassword(account.getUserAccount(), account.getPassword())
						.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
						.build());
			} catch (Exception e) {
				Log.e(TAG, "bad chat server settings: " + e);
				stopSelf();
				return START_NOT_STICKY;
			}
			ChatManager.getInstanceFor(connection).addIncomingListener(new IncomingChatMessageListener() {

				@Override
				public void newIncomingMessage(EntityBareJid from, Message message, Chat chat) {
					onBoxMessage(message.getBody());
				}
			});
			// A final copy for the thread, since onDestroy may clear the field while the login is
			// still running.
			final XMPPTCPConnection conn = connection;
			new Thread(TAG) {

				@Override
				public void run() {
					try {
						conn.connect().login();
						Log.i(TAG, "logged in as " + account.getUserAccount());
					} catch (Exception e) {
						Log.e(TAG, "login failed: " + e);
					}
				}
			}.start();
		}
		// START_STICKY lets the system restart a killed service; the new instance starts with
		// connection null and builds it again.
		return START_STICKY;
	}

	private void onBoxMessage(String body) {
		try {
			Intent intent = new Intent(BoxBroadcastAction.ACTION_NEW_KTV_BOX_MESSAGE);
			// Limited to this app's package, so only its own receivers get the message.
			intent.setPackage(getPackageName());
			intent.putExtra("message", new ChatMessageEntityItem(new TVBoxMessage(body)));
			sendBroadcast(intent);
		} catch (JSONException e) {
			// A body that TVBoxMessage can't parse is logged and dropped, with no broadcast sent.
			Log.w(TAG, "not a box message: " + body);
		}
	}

	@Override
	public void onDestroy() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
