/*
 * Opens the settings of a three-member group and runs five steps in a fixed order: rename, the
 * new-message switch, flipping that switch while another thread reads, clearing the history, and
 * leaving. The steps share the fields set by the test method, and their counts build on each
 * other: the switch step stores two messages, which clearHistory expects and then removes.
 * Activity lifecycles are driven by hand through controllers, and results between activities are
 * passed back through Robolectric's shadows. Two raw peers play the other members, sending
 * messages and reading the app's notices.
 */
package com.torvano.im.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.ChatActivity;
import com.torvano.im.activity.ChatSettingsGroupActivity;
import com.torvano.im.activity.GroupListActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.activity.ModifyGroupNameActivity;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.http.bean.DefaultMessageBean;
import com.torvano.im.widget.SwitchButton;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import imstub.AndroidHost;
import imstub.RawPeer;
import imstub.StubServer;

/** Jobs of the group settings: rename, the new-message switch, clear the history, leave. */
@RunWith(RobolectricTestRunner.class)
public class GroupSettingsTest {
	/**
	 * bert and carl hold user ids from the stub server; carl's is parsed as an int to find the
	 * notification.
	 */
	private String team, bert, carl;
	private RawPeer bertPeer, carlPeer;
	private MainActivity main;
	private ActivityController<ChatActivity> chat;
	private ActivityController<ChatSettingsGroupActivity> settings;

	@Test
	public void renameSwitchClearAndLeave() throws Exception {
		StubServer server = AndroidHost.server();
		String me = server.addUser("anna", "secret1", "Anna");
		bert = server.addUser("bert", "secret1", "Bert");
		carl = server.addUser("carl", "secret1", "Carl");
		server.befriend(me, bert);
		server.befriend(me, carl);
		team = server.addGroup(me, bert, carl);
		bertPeer = new RawPeer(server.socketPort(), bert);
		carlPeer = new RawPeer(server.socketPort(), carl);
		bertPeer.login();
		carlPeer.login();

		main = Device.startSignedIn("anna", "secret1", 2);
		AndroidHost.until(() -> IMDatabaseManager.getInstance().getGroupMembersListDatabase(team).size() == 3, 10000);
		ChatActivity.start(main, team);
		chat = Device.open(ChatActivity.class, 5000);
		openSettings();

		rename();
		newMessageSwitch();
		switchWhileReading();
		clearHistory();
		leave();
	}

	/**
	 * Taps the options icon in the chat, pauses the chat and opens the settings that the tap
	 * started. leave calls it again because clearHistory destroys the settings screen.
	 */
	private void openSettings() {
		chat.get().findViewById(R.id.option_iv).performClick();
		chat.pause();
		settings = Device.open(ChatSettingsGroupActivity.class, 5000);
		AndroidHost.run(1000);// the user looks at the screen before tapping
	}

	/** Rename through ModifyGroupNameActivity: every member is told the new name, the settings show it. */
	private void rename() throws Exception {
		settings.get().findViewById(R.id.chat_setting_group_group_name_lay).performClick();
		// The request is taken before settings pause, so its intent can later be paired with the
		// rename screen's result.
		ShadowActivity.IntentForResult asked = shadowOf(settings.get()).getNextStartedActivityForResult();
		settings.pause();
		ActivityController<ModifyGroupNameActivity> modify = Device.open(ModifyGroupNameActivity.class, 5000);
		((EditText) modify.get().findViewById(R.id.editText)).setText("Weekend");
		modify.get().findViewById(R.id.option_iv).performClick();
		assertTrue(modify.get().isFinishing());
		// Robolectric does not deliver the result by itself, so the rename screen's result code
		// and intent are handed to settings, as the platform would do on return.
		shadowOf(settings.get()).receiveResult(asked.intent, shadowOf(modify.get()).getResultCode(), shadowOf(modify.get()).getResultIntent());
		modify.pause().stop().destroy();
		settings.resume();

		for (RawPeer peer : new RawPeer[] { bertPeer, carlPeer }) {
			RawPeer.Received told = Device.receive(peer, "modGroupName", 5000);
			assertEquals(team, told.to);
			// Both other members get modGroupName with the group as recipient. The body is
			// compared verbatim, including the $r$n before the new name.
			assertEquals("Anna renamed the group to $r$nWeekend", told.body);
		}
		EditText name = settings.get().findViewById(R.id.chat_setting_group_name);
		// The field is polled because it changes only after the result is handled.
		AndroidHost.until(() -> name.getText().toString().equals("Weekend"), 5000);
	}

	/** The new-message switch: off, a member's message brings no notification; on again, it does. */
	private void newMessageSwitch() throws Exception {
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		SwitchButton notify = settings.get().findViewById(R.id.chat_setting_group_switch_btn);
		// The switch starts on for this group.
		assertTrue(notify.isChecked());
		notify.performClick();
		assertFalse(notify.isChecked());
		bertPeer.sendGroupText(team, "Quiet please");
		// Bert's message is stored, so messages() becomes 1, yet with the switch off no
		// notification is posted.
		AndroidHost.until(() -> messages() == 1, 5000);
		assertEquals(0, shadowOf(notifications).size());

		notify.performClick();
		assertTrue(notify.isChecked());
		carlPeer.sendGroupText(team, "Back again");
		AndroidHost.until(() -> shadowOf(notifications).size() == 1, 5000);
		// The notification is posted under Carl's user id parsed as an int.
		assertNotNull(shadowOf(notifications).getNotification(Integer.parseInt(carl)));
	}

	/** The switch flipped while another thread reads the group's messages: the reads go on. */
	private void switchWhileReading() throws Exception {
		SwitchButton notify = settings.get().findViewById(R.id.chat_setting_group_switch_btn);
		// A one-slot array carries any throwable out of the lambda, since a local it captures must
		// be effectively final.
		Throwable[] failed = new Throwable[1];
		Thread reading = new Thread(() -> {
			try {
				for (int i = 0; i < 300; i++) {
					messages();
				}
			} catch (Throwable t) {
				failed[0] = t;
			}
		});
		reading.start();
		// 300 clicks is an even number, so the switch ends on, as the later steps find it.
		for (int i = 0; i < 300; i++) {
			notify.performClick();
		}
		reading.join(20000);
		// Any throwable from the reading thread fails the test here.
		assertNull(failed[0]);
	}

	/** Clear the history: confirmed in the dialog, the chat shows no messages when the user goes back to it. */
	private void clearHistory() {
		// Two stored messages: Bert's and Carl's from the switch step.
		assertEquals(2, messages());
		settings.get().findViewById(R.id.chat_setting_group_remove_chat_msg_lay).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.button_sure).performClick();
		// Confirming in the dialog closes it.
		assertFalse(dialog.isShowing());

		settings.get().findViewById(R.id.back_iv).performClick();
		assertTrue(settings.get().isFinishing());
		settings.pause().stop().destroy();
		chat.resume();
		// Back in the resumed chat, the list has no rows left.
		assertEquals(0, ((ListView) chat.get().findViewById(R.id.chat_listview)).getAdapter().getCount());
	}

	/** Leave: the others are told, and the group is gone from the group list. */
	private void leave() throws Exception {
		openSettings();
		// The exit tap finishes settings at once; the notices to the others are checked
		// afterwards.
		settings.get().findViewById(R.id.chat_setting_group_exit_group_lay).performClick();
		assertTrue(settings.get().isFinishing());
		for (RawPeer peer : new RawPeer[] { bertPeer, carlPeer }) {
			RawPeer.Received told = Device.receive(peer, "exitGroup", 5000);
			assertEquals(team, told.to);
			assertEquals("Anna left the group", told.body);
		}

		// The group list is opened fresh from main and given a second to load; after leaving, no
		// group remains.
		GroupListActivity.start(main);
		GroupListActivity groups = AndroidHost.next(GroupListActivity.class, 5000);
		AndroidHost.run(1000);
		assertEquals(0, ((ListView) groups.findViewById(R.id.group_list_listview)).getAdapter().getCount());
	}

	/**
	 * Counts the group's stored messages returned by getUserMessages with these arguments,
	 * counting null as 0.
	 */
	private int messages() {
		List<DefaultMessageBean> stored = IMDatabaseManager.getInstance().getUserMessages(team, 1, true);
		return stored == null ? 0 : stored.size();
	}
}
