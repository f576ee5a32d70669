/*
 * Sets up friends, a grid placement and a pending request on the stub server, then signs in and
 * checks what the main screen builds from them. Dave sends his request and his peer closes before
 * sign-in, so the red point can only come from requests the app reads after logging in. Taps are
 * checked through the intents they start rather than by opening the screens. The four popup
 * entries are walked in one loop, using parallel arrays of entry id, expected screen and
 * searchFrom value.
 */
package com.torvano.im.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.AddFriendActivity;
import com.torvano.im.activity.AddFriendAndCreateGroupActivity;
import com.torvano.im.activity.AddFriendMsgActivity;
import com.torvano.im.activity.ChatActivity;
import com.torvano.im.activity.GroupListActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.database.FriendDatabaseBean;
import com.torvano.im.database.IMDatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import imstub.AndroidHost;
import imstub.RawPeer;
import imstub.StubServer;

/**
 * Job: the main screen shows the friends from the server (list and nine-cell grid) and keeps them
 * in the local database; its rows, the group row and the title's popup open their screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp") // tall enough that every row is laid out
public class MainScreenTest {

	@Test
	public void listsGridRowsAndPopup() throws Exception {
		StubServer server = AndroidHost.server();
		String me = server.addUser("mina", "pw-mina", "Mina");
		String bob = server.addUser("bob", "pw-bob", "Bob");
		String carol = server.addUser("carol", "pw-carol", "Carol");
		String dave = server.addUser("dave", "pw-dave", "Dave");
		server.befriend(me, bob);
		server.befriend(me, carol);
		server.putInGrid(me, carol, 4);
		// The try closes Dave's socket as soon as the request is sent, which leaves the request
		// pending for Mina.
		try (RawPeer peer = new RawPeer(server.socketPort(), dave)) {
			peer.login();
			peer.send("friend", "addFriend", me, "Hi, Dave here");
		}

		MainActivity main = Device.startSignedIn("mina", "pw-mina");
		ListView list = main.findViewById(R.id.listview);
		AndroidHost.until(() -> Device.row(list, "Bob") != null
				&& Device.row((GridView) main.findViewById(R.id.dragGridView), R.id.item_name_tv, "Carol") != null, 10000);
		GridView grid = main.findViewById(R.id.dragGridView);

		// the grid cell is the one the server named; both friends are in the local database
		assertEquals(carol, ((FriendDatabaseBean) grid.getAdapter().getItem(4)).getId());
		// Finding both friends in the local database shows that the list was stored and not just
		// shown.
		assertNotNull(IMDatabaseManager.getInstance().searchFriendById(bob));
		assertNotNull(IMDatabaseManager.getInstance().searchFriendById(carol));

		// a row opens its chat
		Device.tapRow(Device.row(list, "Bob"));
		Intent chat = Device.started();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat screen gets the friend as a parcelable under friendBean, inside the bundle
		// extra.
		FriendDatabaseBean talking = chat.getBundleExtra("bundle").getParcelable("friendBean");
		assertEquals(bob, talking.getId());

		// the group row (first row under the grid) opens the group list
		list.performItemClick(list.getChildAt(1), 1, 0);
		// The item click goes straight to the list with the row's view and position, so the check
		// depends only on the intent it started.
		assertEquals(GroupListActivity.class.getName(), Device.started().getComponent().getClassName());

		// the red point and the popup's count tell of Dave's request
		AndroidHost.until(() -> main.findViewById(R.id.right_image_red_point).getVisibility() == View.VISIBLE, 10000);
		main.findViewById(R.id.right_image).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View content = popup.getContentView();
		assertEquals(View.VISIBLE, content.findViewById(R.id.popupwindow_friend_ask_count).getVisibility());
		// The count reads 1 for Dave's single request.
		assertEquals("1", Device.text(content.findViewById(R.id.popupwindow_friend_ask_count)));

		int[] entries = { R.id.popupwindow_add, R.id.popupwindow_search, R.id.popupwindow_friend_group, R.id.popupwindow_friend_ask };
		Class<?>[] screens = { AddFriendActivity.class, AddFriendActivity.class, AddFriendAndCreateGroupActivity.class, AddFriendMsgActivity.class };
		// searchFrom is 1 for the add entry and 0 for the search entry. A value of -1 marks
		// entries whose intent is not checked for it.
		int[] modes = { 1, 0, -1, -1 };
		for (int i = 0; i < entries.length; i++) {
			// Each entry closes the popup, so it is reopened before the next click. The loop keeps
			// using the first content view, so it relies on the same PopupWindow being shown
			// again.
			if (!popup.isShowing()) {
				main.findViewById(R.id.right_image).performClick();
			}
			content.findViewById(entries[i]).performClick();
			Intent intent = Device.started();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			if (modes[i] >= 0) {
				assertEquals(modes[i], intent.getIntExtra("searchFrom", -1));
			}
			// Every entry must close the popup as it starts its screen.
			assertTrue(!popup.isShowing());
		}
	}
}
