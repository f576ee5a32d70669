/*
 * Walks Alice through the settings of her chat with Bob in a single test. Bob's raw peer sends one
 * text and then closes. The options icon opens settings, and its profile and new-group entries are
 * each opened and closed in turn. The clear-history prompt is then confirmed twice: unticked, it
 * only removes the text, so the reopened chat lacks it; ticked, it deletes Bob, returns to
 * MainActivity and unfriends the pair on the server.
 */
package com.torvano.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.CheckBox;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.AddFriendAndCreateGroupActivity;
import com.torvano.im.activity.ChatActivity;
import com.torvano.im.activity.ChatSettingsActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.activity.PersonalCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import imstub.AndroidHost;
import imstub.RawPeer;
import imstub.StubServer;

/** Job: the one-to-one chat's settings: profile, new group, clear history, delete friend. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")// a tall screen: the friend rows come below the nine-cell grid
public class ChatSettingsTest {

	@Test
	public void settingsOpenProfileAndGroupClearHistoryAndDeleteFriend() throws Exception {
		StubServer server = AndroidHost.server();
		String alice = server.addUser("alice", "pw-alice", "Alice");
		String bob = server.addUser("bob", "pw-bob", "Bob");
		server.befriend(alice, bob);
		MainActivity main = Device.signIn("alice", "pw-alice");
		Device.tapRow(Device.await(main, "Bob", 10000));
		ChatActivity chat = AndroidHost.next(ChatActivity.class, 5000);
		try (RawPeer bobPhone = new RawPeer(server.socketPort(), bob)) {
			bobPhone.login();
			bobPhone.sendText(alice, "See you at eight");
			// The text must be showing before the peer closes, or clearing would have nothing to
			// remove.
			Device.await(chat, "See you at eight", 10000);
		}

		chat.findViewById(R.id.option_iv).performClick();
		ChatSettingsActivity settings = AndroidHost.next(ChatSettingsActivity.class, 5000);
		assertEquals("Bob", Device.text(settings.findViewById(R.id.title_chat_setting_name)));

		// the friend's profile
		settings.findViewById(R.id.chat_setting_percent_info_lay).performClick();
		PersonalCenterActivity profile = AndroidHost.next(PersonalCenterActivity.class, 5000);
		// The profile is found by Bob's user name, bob, not by his display name.
		Device.await(profile, "bob", 5000);
		profile.finish();

		// a new group: the friend picker opens with Bob to choose
		settings.findViewById(R.id.chat_setting_head_add).performClick();
		AddFriendAndCreateGroupActivity group = AndroidHost.next(AddFriendAndCreateGroupActivity.class, 5000);
		Device.await(group, "Bob", 5000);
		group.finish();

		// clear the history, keep the friend
		settings.findViewById(R.id.chat_setting_remove_msg_lay).performClick();
		Dialog prompt = ShadowDialog.getLatestDialog();
		prompt.findViewById(R.id.button_sure).performClick();
		// Gives the clearing time to run before the dialog is checked.
		AndroidHost.run(500);
		assertFalse(prompt.isShowing());
		settings.finish();
		chat.finish();
		Device.tapRow(Device.await(main, "Bob", 5000));
		chat = AndroidHost.next(ChatActivity.class, 5000);
		// Reopened from the main list, the chat loads no trace of the cleared text.
		assertNull(Device.find(chat, "See you at eight"));

		// delete the friend: the prompt's box ticked
		chat.findViewById(R.id.option_iv).performClick();
		settings = AndroidHost.next(ChatSettingsActivity.class, 5000);
		settings.findViewById(R.id.chat_setting_remove_msg_lay).performClick();
		prompt = ShadowDialog.getLatestDialog();
		((CheckBox) prompt.findViewById(R.id.dialog_check_box)).setChecked(true);
		prompt.findViewById(R.id.button_sure).performClick();
		MainActivity after = AndroidHost.next(MainActivity.class, 5000);
		AndroidHost.until(() -> !server.isFriend(alice, bob), 5000);
		assertNotNull(Device.await(after, "Group chats", 5000));
		// Lets pending work run before Bob's row must be missing from the new list.
		AndroidHost.run(2000);
		assertNull(Device.find(after, "Bob"));
	}
}
