/*
 * A raw peer sends a text to a user who is not yet connected. The app then signs in, and the
 * stored message is matched by uuid, text and sender. The server then closes the app's connection
 * and a second text is sent; finding its uuid stored shows that the app connected and logged in
 * again.
 */
package com.torvano.im.socket;

import com.torvano.im.Device;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.http.bean.DefaultMessageBean;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import imstub.AndroidHost;
import imstub.RawPeer;
import imstub.StubServer;

/**
 * Job: a message sent while this user is offline arrives after the socket login and is stored by ReceiveMessageService;
 * when the server closes the connection, the app connects and logs in again, and what was sent meanwhile arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketOfflineTest {

	@Test
	public void messageSentWhileOfflineIsStoredAfterLogin() throws Exception {
		StubServer server = AndroidHost.server();
		String me = server.addUser("receiver01", "secret01", "Receiver");
		String friend = server.addUser("friend01", "secret01", "Friend");
		// try-with-resources closes the peer when the test ends, pass or fail.
		try (RawPeer peer = new RawPeer(server.socketPort(), friend)) {
			peer.login();
			String uuid = peer.sendText(me, "sent while you were away");

			Device.socketSignIn("receiver01", "secret01");

			AndroidHost.until(() -> {
				List<DefaultMessageBean> stored = IMDatabaseManager.getInstance().getUserMessages(friend, 1, false);
				// All three fields must match on one stored message, not on different ones.
				return stored != null && stored.stream().anyMatch(m -> uuid.equals(m.getmHeadBean().getmUuid())
						&& "sent while you were away".equals(m.getmSendMessage())
						&& friend.equals(m.getmHeadBean().getmFromUserId()));
			}, 20000);

			server.drop(me);// the server closes this user's connection
			// Sent right after the drop, so it reaches the app only through the new connection.
			String later = peer.sendText(me, "sent after the server closed the connection");
			AndroidHost.until(() -> IMDatabaseManager.getInstance().getUserMessages(friend, 1, false).stream()
					.anyMatch(m -> later.equals(m.getmHeadBean().getmUuid())), 5000);
		}
	}
}
