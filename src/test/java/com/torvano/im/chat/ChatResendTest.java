/*
 * Opens Alice's chat with Bob, then cuts her off by pointing Profile's port at a closed one and
 * dropping her session on the stub server. It sends a text, lets more than 10 s of wall time pass,
 * and checks that the reopened chat shows the send_failed mark. It then restores the port,
 * broadcasts a connectivity change and waits for Alice to be online. Finally it resends from the
 * mark's dialog and checks that the mark clears and Bob receives the text exactly once.
 */
package com.torvano.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.ChatActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.profile.Profile;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import imstub.AndroidHost;
import imstub.RawPeer;
import imstub.StubServer;

/** Job: a message the server never confirms turns failed after 10 s, and Resend sends it again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")// a tall screen: the friend rows come below the nine-cell grid
public class ChatResendTest {

	@Test
	public void unconfirmedMessageFailsAndIsResent() throws Exception {
		StubServer server = AndroidHost.server();
		String alice = server.addUser("alice", "pw-alice", "Alice");
		String bob = server.addUser("bob", "pw-bob", "Bob");
		server.befriend(alice, bob);
		MainActivity main = Device.signIn("alice", "pw-alice");

		try (RawPeer bobPhone = new RawPeer(server.socketPort(), bob)) {
			bobPhone.login();
			Device.tapRow(Device.await(main, "Bob", 10000));
			ChatActivity chat = AndroidHost.next(ChatActivity.class, 5000);

			// the connection drops and the server can't be reached: what Alice sends now never reaches it, no sendBack comes
			String port = Profile.getPort();
			// Binding port 0 and then closing the socket yields a local port that nothing listens
			// on, so reconnects are refused.
			try (ServerSocket gone = new ServerSocket(0)) {
				Profile.setPort(String.valueOf(gone.getLocalPort()));
			}
			// The port is changed before the drop, so any reconnect the drop sets off already goes
			// to the dead port.
			server.drop(alice);
			((TextView) chat.findViewById(R.id.chat_edit_text_message)).setText("Hello?");
			chat.findViewById(R.id.chat_btn_send).performClick();
			View state = row(chat, "Hello?").findViewById(R.id.chatcontent_send_to_loading);
			assertEquals("sending", View.VISIBLE, state.getVisibility());
			// the timeout reads the wall clock (System.currentTimeMillis), which Robolectric leaves real:
			// each step sleeps 20 ms, so 520 steps let more than 10 s pass
			AndroidHost.run(26000);

			// reopened after the 10 s, the chat shows the message as failed
			chat.finish();
			Device.tapRow(Device.await(main, "Bob", 5000));
			chat = AndroidHost.next(ChatActivity.class, 5000);
			state = row(chat, "Hello?").findViewById(R.id.chatcontent_send_to_loading);
			assertEquals(View.VISIBLE, state.getVisibility());
			assertEquals(R.drawable.send_failed, shadowOf(state.getBackground()).getCreatedFromResId());

			// the network comes back; Alice taps the failed mark and chooses Resend
			Profile.setPort(port);
			// After the broadcast the test allows up to 30000 ms for the server to see Alice
			// online again.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			AndroidHost.until(() -> server.online(alice), 30000);
			state.performClick();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			TextView resend = Device.find(dialog.getWindow().getDecorView(), chat.getString(R.string.repeat_send));
			resend.performClick();

			// the server confirms it (sendBack): the mark goes; Bob gets the message once
			ChatActivity shown = chat;
			AndroidHost.until(() -> row(shown, "Hello?").findViewById(R.id.chatcontent_send_to_loading)
					.getVisibility() == View.GONE, 10000);
			assertEquals("Hello?", bobPhone.await("receMsg", 5000).body);
			// A second await returning null within 1000 ms shows that the resend delivered no
			// duplicate.
			assertNull(bobPhone.await("receMsg", 1000));
		}
	}

	/**
	 * Waits up to 5000 ms for the text to show and returns its whole list row, where the status
	 * view lives.
	 */
	private static View row(ChatActivity chat, String text) {
		return Device.rowOf(Device.await(chat, text, 5000));
	}
}
