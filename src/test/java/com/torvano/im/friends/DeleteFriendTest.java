/*
 * Mina, who is friends with Bob and Carol, deletes Bob through his row's expanded delete action
 * and Carol through her chat's settings, confirming each prompt with its box ticked. After each
 * deletion, the test waits until the server lists the pair as friends in neither direction and the
 * local database no longer holds the friend. It then checks that the main list no longer shows the
 * row. Both paths share confirmWithBoxTicked.
 */
package com.torvano.im.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.ChatActivity;
import com.torvano.im.activity.ChatSettingsActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.database.IMDatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import imstub.AndroidHost;
import imstub.StubServer;

/**
 * Job: a friend is deleted from the main list's row action, another from the chat settings; both
 * through the prompt with its box ticked, and each is gone for both users.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp") // tall enough that every row is laid out
public class DeleteFriendTest {

	@Test
	public void fromTheRowAndFromChatSettings() {
		StubServer server = AndroidHost.server();
		String me = server.addUser("mina", "pw-mina", "Mina");
		String bob = server.addUser("bob", "pw-bob", "Bob");
		String carol = server.addUser("carol", "pw-carol", "Carol");
		server.befriend(me, bob);
		server.befriend(me, carol);

		MainActivity main = Device.startSignedIn("mina", "pw-mina");
		ListView list = main.findViewById(R.id.listview);
		AndroidHost.until(() -> Device.row(list, "Bob") != null && Device.row(list, "Carol") != null, 10000);

		// the row's delete action
		View bobRow = Device.row(list, "Bob");
		bobRow.findViewById(R.id.expandable_toggle_button).performClick();
		// The toggle is clicked first to open the row's actions.
		bobRow.findViewById(R.id.delete).performClick();
		confirmWithBoxTicked();
		// Deleting from the row leaves Mina in the same MainActivity, so the original list is
		// polled.
		AndroidHost.until(() -> !server.isFriend(me, bob) && Device.row(list, "Bob") == null, 10000);
		assertFalse(server.isFriend(bob, me));
		assertNull(IMDatabaseManager.getInstance().searchFriendById(bob));

		// the chat's settings: the clear-history entry with the box ticked
		Device.tapRow(Device.row(list, "Carol"));
		ChatActivity chat = AndroidHost.next(ChatActivity.class, 5000);
		chat.findViewById(R.id.option_iv).performClick();
		ChatSettingsActivity settings = AndroidHost.next(ChatSettingsActivity.class, 5000);
		settings.findViewById(R.id.chat_setting_remove_msg_lay).performClick();
		confirmWithBoxTicked();
		// Deleting from settings starts a new MainActivity, and its list is the one checked
		// afterwards.
		MainActivity again = AndroidHost.next(MainActivity.class, 5000);
		ListView list2 = again.findViewById(R.id.listview);
		AndroidHost.until(() -> !server.isFriend(me, carol)
				&& IMDatabaseManager.getInstance().searchFriendById(carol) == null, 10000);
		assertFalse(server.isFriend(carol, me));
		// Lets pending work run before the Carol row must be missing.
		AndroidHost.run(2000);
		assertNull(Device.row(list2, "Carol"));
		assertEquals(2, list2.getAdapter().getCount()); // the grid header and the group row
	}

	private static void confirmWithBoxTicked() {
		Dialog prompt = ShadowDialog.getLatestDialog();
		// The prompt must already be showing. Ticking the box before sure is what turns the
		// clear-history prompt into a delete.
		assertEquals(true, prompt.isShowing());
		((CheckBox) prompt.findViewById(R.id.dialog_check_box)).setChecked(true);
		prompt.findViewById(R.id.button_sure).performClick();
	}
}
