/*
 * Signs Alice in with two friends, keeps Carol's chat open and has Bob's RawPeer send texts. It
 * checks the notification keyed by Bob's id, the unread count on Bob's main-screen row, and that
 * the notification's intent opens Bob's chat with both stored messages and clears itself. It ends
 * by running message storing and friend-list reading on two threads at once, to catch them
 * blocking each other. text builds a message bean the way a received frame would, and count reads
 * a row's unread badge.
 */
package com.torvano.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.ChatActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.http.bean.DefaultMessageBean;
import com.torvano.im.socket.HeadBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import imstub.AndroidHost;
import imstub.RawPeer;
import imstub.StubServer;

/** Job: receiving a friend's message while another chat or the main screen is shown. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")// a tall screen: the friend rows come below the nine-cell grid
public class ChatReceiveTest {

	@Test
	public void messageWhileElsewhereIsStoredCountedAndNotified() throws Exception {
		StubServer server = AndroidHost.server();
		String alice = server.addUser("alice", "pw-alice", "Alice");
		String bob = server.addUser("bob", "pw-bob", "Bob");
		String carol = server.addUser("carol", "pw-carol", "Carol");
		server.befriend(alice, bob);
		server.befriend(alice, carol);

		MainActivity main = Device.signIn("alice", "pw-alice");
		// Alice opens the chat with Carol from the main list
		Device.tapRow(Device.await(main, "Carol", 10000));
		ChatActivity carolChat = AndroidHost.next(ChatActivity.class, 5000);

		try (RawPeer bobPhone = new RawPeer(server.socketPort(), bob)) {
			bobPhone.login();
			bobPhone.sendText(alice, "Are you there?");

			ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.NOTIFICATION_SERVICE));
			// The notification id is Bob's user id parsed as an int, so this relies on the stub
			// server's ids being numeric.
			AndroidHost.until(() -> notifications.getNotification(Integer.parseInt(bob)) != null, 10000);
			Notification n = notifications.getNotification(Integer.parseInt(bob));
			assertEquals("Bob", shadowOf(n).getContentTitle().toString());
			assertEquals("Are you there?", shadowOf(n).getContentText().toString());
			assertNull("Carol's chat does not show Bob's message", Device.find(carolChat, "Are you there?"));

			// back on the main screen Bob's row counts one unread message
			carolChat.finish();
			TextView bobRow = Device.await(main, "Bob", 5000);
			// The count can appear after the row itself, so it is polled.
			AndroidHost.until(() -> "1".equals(count(bobRow)), 5000);

			// the next one arrives while the main screen is shown
			bobPhone.sendText(alice, "Call me");
			// The row is looked up again on every poll, because the list may rebuild its views
			// when it reloads.
			AndroidHost.until(() -> "2".equals(count(Device.find(main, "Bob"))), 10000);
			Notification latest = notifications.getNotification(Integer.parseInt(bob));
			assertEquals("Call me", shadowOf(latest).getContentText().toString());

			// the notification opens the chat with Bob, which shows both stored messages
			Intent open = shadowOf(latest.contentIntent).getSavedIntent();
			assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
			ChatActivity bobChat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
			assertEquals("Bob", Device.text(bobChat.findViewById(R.id.title_text_tv)));
			Device.await(bobChat, "Are you there?", 5000);
			Device.await(bobChat, "Call me", 5000);
			assertNull("opening the chat clears its notification", notifications.getNotification(Integer.parseInt(bob)));
		}

		// Bob's texts are stored (as the receiving service does) while the main screen reloads its list on its thread
		int[] n = new int[1];
		// The counter is a one-element array so that the lambda can change it, which gives each
		// stored text a new body.
		Thread storing = Device.repeat(() -> IMDatabaseManager.getInstance().saveMessage(text(bob, alice, "Text " + ++n[0])));
		Thread reloading = Device.repeat(() -> IMDatabaseManager.getInstance().getDBNormalFriendList());
		// join with a 20 s limit returns even if the threads hang, so the isAlive check below is
		// what detects them stuck on each other.
		storing.join(20000);
		reloading.join(20000);
		assertFalse("the two threads wait for each other", storing.isAlive() || reloading.isAlive());
	}

	/** A text as the receiving service makes it from the frame. */
	private static DefaultMessageBean text(String from, String to, String body) {
		HeadBean hb = new HeadBean();
		hb.setmMethod("receMsg");
		hb.setmMessageType("normal");
		hb.setmDataType(1);
		hb.setmFromUserId(from);
		hb.setmSendToUserId(to);
		// The sender id plus nanoTime keeps each uuid distinct, so repeated saves are stored as
		// separate messages rather than duplicates.
		hb.setmUuid(from + System.nanoTime());
		DefaultMessageBean message = new DefaultMessageBean();
		message.setmHeadBean(hb);
		message.setmSendMessage(body);
		return message;
	}

	private static String count(TextView nameView) {
		TextView count = Device.rowOf(nameView).findViewById(R.id.friend_news_count);
		// A hidden badge reads as the empty string, so callers can compare against "1" or "2"
		// without checking visibility.
		return count.getVisibility() == android.view.View.VISIBLE ? count.getText().toString() : "";
	}
}
