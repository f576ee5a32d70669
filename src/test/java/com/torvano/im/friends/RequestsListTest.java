/*
 * Two strangers send requests before Mina signs in. The requests screen then acts on each one in
 * turn, and the result is checked in that list, on the server and on the main screen. An accept
 * must remove the row and make the friendship two-way on the server, and Dave is told with an
 * addSure message. A refusal removes the row and creates no friendship.
 */
package com.torvano.im.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.AddFriendMsgActivity;
import com.torvano.im.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import imstub.AndroidHost;
import imstub.RawPeer;
import imstub.StubServer;

/**
 * Job: on the requests screen one request is accepted (addSure: both become friends, both lists
 * show it) and one refused (addCancel: its row goes, no friendship).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp") // tall enough that every row is laid out
public class RequestsListTest {

	@Test
	public void acceptOneRefuseOne() throws Exception {
		StubServer server = AndroidHost.server();
		String me = server.addUser("mina", "pw-mina", "Mina");
		String dave = server.addUser("dave", "pw-dave", "Dave");
		String erin = server.addUser("erin", "pw-erin", "Erin");

		try (RawPeer davePeer = new RawPeer(server.socketPort(), dave);
				RawPeer erinPeer = new RawPeer(server.socketPort(), erin)) {
			davePeer.login();
			erinPeer.login();
			davePeer.send("friend", "addFriend", me, "Dave here");
			erinPeer.send("friend", "addFriend", me, "Erin here");

			MainActivity main = Device.startSignedIn("mina", "pw-mina");
			ListView friends = main.findViewById(R.id.listview);
			AndroidHost.until(() -> main.findViewById(R.id.right_image_red_point).getVisibility() == View.VISIBLE, 10000);
			Device.popup(main, R.id.popupwindow_friend_ask);
			AddFriendMsgActivity requests = AndroidHost.next(AddFriendMsgActivity.class, 5000);
			ListView rows = requests.findViewById(R.id.listView);
			AndroidHost.until(() -> Device.row(rows, "Dave") != null && Device.row(rows, "Erin") != null, 5000);

			// accept Dave: the server makes them friends and tells Dave
			Device.row(rows, "Dave").findViewById(R.id.friend_add_sure).performClick();
			// The row's removal marks the accept as done before the server state is checked.
			AndroidHost.until(() -> Device.row(rows, "Dave") == null, 5000);
			RawPeer.Received sure = davePeer.await("addSure", 5000);
			assertNotNull(sure);
			assertEquals(me, sure.from);
			// Both directions are checked, since a one-sided record would leave one user's list
			// without the other.
			assertTrue(server.isFriend(me, dave) && server.isFriend(dave, me));

			// refuse Erin (once the list has been read again after the accept): her row goes
			AndroidHost.run(1500);
			AndroidHost.until(() -> Device.row(rows, "Erin") != null, 10000);
			Device.row(rows, "Erin").findViewById(R.id.friend_add_cancel).performClick();
			AndroidHost.until(() -> Device.row(rows, "Erin") == null, 5000);
			// Running again and checking once more shows that a later reread does not bring the
			// refused request back.
			AndroidHost.run(1500);
			assertNull(Device.row(rows, "Erin"));
			// With both requests handled, the empty view shows.
			assertEquals(View.VISIBLE, requests.findViewById(R.id.empty_view).getVisibility());
			assertFalse(server.isFriend(me, erin));

			// back on the main screen, Dave is in the list
			requests.findViewById(R.id.back_iv).performClick();
			// Dave must reach the main list after the return from the requests screen, and Erin
			// never does.
			Device.backTo(main);
			AndroidHost.until(() -> Device.row(friends, "Dave") != null, 5000);
			assertNull(Device.row(friends, "Erin"));
		}
	}
}
