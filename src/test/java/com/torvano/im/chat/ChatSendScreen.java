/*
 * Builds a fresh one-to-one chat for each ChatSend test and gives the tests small ways to read it.
 * The constructor runs every step in order: stub server, card, two new friends, Ben's raw socket
 * login, Ann's sign-in, and then a tap on Ben's row, which opens ChatActivity with the text field
 * focused. row, rows and shown then read that chat's message list as it is drawn.
 */
package com.torvano.im.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.ChatActivity;
import com.torvano.im.activity.MainActivity;

import java.io.IOException;

import imstub.AndroidHost;
import imstub.RawPeer;
import imstub.StubServer;

/**
 * The way into a one-to-one chat for the ChatSend* tests: Ann (this device) and Ben (a RawPeer) are
 * friends on the stub; Ann's saved credentials sign her in from the splash, and a tap on Ben in the
 * main list opens the chat.
 */
final class ChatSendScreen {
	final StubServer server;
	final String annId, benId;
	final RawPeer ben;
	final ChatActivity chat;
	private static int sScreens;

	ChatSendScreen() throws IOException {
		server = AndroidHost.server();// sets im.host before HttpConst is loaded
		Device.mountCard();
		// The static counter only grows, so the second screen in one JVM makes ann2 and ben2 and
		// never reuses a name the stub already holds.
		String n = String.valueOf(++sScreens);// users of their own for each test of a JVM
		annId = server.addUser("ann" + n, "secret01", "Ann");
		benId = server.addUser("ben" + n, "secret02", "Ben");
		server.befriend(annId, benId);
		ben = new RawPeer(server.socketPort(), benId);
		ben.login();

		MainActivity main = Device.startSignedIn("ann" + n, "secret01");
		ListView friends = (ListView) main.findViewById(R.id.listview);
		AndroidHost.until(() -> friends.getAdapter().getCount() == 3, 10000);// grid header, groups row, Ben
		// Position 2 is Ben's row, the third of the three counted above.
		friends.performItemClick(null, 2, 2);
		chat = AndroidHost.next(ChatActivity.class, 5000);
		assertEquals("Ben", Device.text(chat.findViewById(R.id.title_text_tv)));
		// A device's window focuses the text field when the chat shows (targetSdk 22, touch mode).
		Device.focus(chat, chat.findViewById(R.id.chat_edit_text_message));
	}

	/** The row the chat list shows at this position, as the list draws it. */
	View row(int position) {
		ListView list = (ListView) chat.findViewById(R.id.chat_listview);
		shadowOf(Looper.getMainLooper()).idle();// lets the list lay out its rows
		// Only laid-out rows have child views, so a position outside the visible range gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	int rows() {
		return ((ListView) chat.findViewById(R.id.chat_listview)).getAdapter().getCount();
	}

	static boolean shown(View row, int id) {
		View v = row.findViewById(id);
		// Walks up from the found view. A null from findViewById, or any hidden view on the way
		// (the row itself included), ends the loop with false.
		while (v != null && v.getVisibility() == View.VISIBLE) {
			if (v == row) {
				return true;
			}
			// A parent that is not a ViewGroup ends the walk before it reaches the row, and that
			// also counts as not shown.
			v = v.getParent() instanceof ViewGroup ? (View) v.getParent() : null;
		}
		return false;
	}
}
