/*
 * Drives MApplication.imLogin against a running chat server. One test stores an account, runs the
 * XmppService that imLogin starts and sends it messages from a second XMPP account. The other
 * checks that nothing starts without a stored account. TestHost.await idles the main looper
 * between checks, so work the service posts to the main thread gets run.
 */
package com.calsavex.mystyle.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.calsavex.mystyle.TestHost;
import com.calsavex.mystyle.bean.XmppAccount;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.family.LoadingActivity;
import com.calsavex.mystyle.receiver.BoxBroadcastAction;
import com.calsavex.mystyle.service.XmppService;
import com.huuhoo.lib.chat.message.TVBoxMessage;
import com.huuhoo.lib.chat.storage.ChatMessageEntityItem;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Needs the chat server of stubs/prosody (start.sh) with box1/box1pw and sender1/sender1pw.
 */
@RunWith(RobolectricTestRunner.class)
public class ImLoginTest {

	@Test
	public void boxMessagesFromTheChatServerAreBroadcastAndResetTheRoom() throws Exception {
		MApplication app = MApplication.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// imLogin reads the account from these keys.
		prefs.edit().putString(XmppAccount.USER_ACCOUNT, "box1").putString(XmppAccount.PASSWORD, "box1pw").commit();
		// The chat server's address, port and domain are read through Constants.SERVER_URLS.
		Constants.SERVER_URLS.put(XmppAccount.CHAT_SERVER_URL, "127.0.0.1");
		Constants.SERVER_URLS.put(XmppAccount.CHAT_SERVER_PORT, "5222");
		Constants.SERVER_URLS.put(XmppAccount.CHAT_SERVER_DOMAIN, "localhost");
		// Clearing first makes the next started service the one imLogin asks for.
		shadowOf(app).clearStartedServices();
		app.imLogin();
		// The service is built from the intent imLogin started and driven by hand through create
		// and startCommand.
		ServiceController<XmppService> box = Robolectric.buildService(XmppService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The sender connects to the same local server, without TLS.
		XMPPTCPConnection sender = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setHost("127.0.0.1").setPort(5222).setXmppDomain("localhost")
				.setUsernameAndPassword("sender1", "sender1pw").setSecurityMode(SecurityMode.disabled).build());
		try {
			sender.connect().login();
			Chat chat = ChatManager.getInstanceFor(sender).chatWith(JidCreate.entityBareFrom("box1@localhost"));
			// the server drops messages until the box is logged in: resend until one arrives
			long[] next = { 0 };
			TestHost.await(() -> {
				if (System.currentTimeMillis() > next[0]) {
					chat.send("{\"type\":1}");
					next[0] = System.currentTimeMillis() + 300;
				}
				return !shadowOf(app).getBroadcastIntents().isEmpty();
			});
			// Runs anything still queued on the main thread before the broadcast is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
			assertEquals(BoxBroadcastAction.ACTION_NEW_KTV_BOX_MESSAGE, broadcast.getAction());
			ChatMessageEntityItem item = (ChatMessageEntityItem) broadcast.getSerializableExtra("message");
			// A type 1 message arrives as a TVBoxMessage of type 1.
			assertEquals(1, ((TVBoxMessage) item.getMessageEntity()).getType());
			// other types change nothing
			assertEquals("box1", prefs.getString(XmppAccount.USER_ACCOUNT, null));
			assertNull(shadowOf(app).getNextStartedActivity());

			chat.send("{\"type\":9}");
			// A type 9 message removes the stored account and starts LoadingActivity.
			TestHost.await(() -> !prefs.contains(XmppAccount.USER_ACCOUNT));
			assertEquals(LoadingActivity.class.getName(),
					shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		} finally {
			// Both run even when an assertion fails, so the connection and the service are not
			// left open.
			sender.disconnect();
			box.destroy();
		}
	}

	@Test
	public void noStoredAccountStartsNoService() {
		MApplication app = MApplication.getInstance();
		shadowOf(app).clearStartedServices();
		// With no account stored, imLogin requests no service.
		app.imLogin();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
