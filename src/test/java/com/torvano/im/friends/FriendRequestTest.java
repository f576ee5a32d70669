/*
 * Drives one signed-in user through sending a friend request and receiving one, against a stub
 * server where the other users are connected as raw socket peers. openProfile is the shared path
 * from a popup entry of the main screen to the search screen and then to the profile of the tapped
 * hit. It is used once with the add entry and a username, which is a server lookup, and once with
 * the search entry and a nickname, which is an own-friend lookup. Each step waits for its server
 * round trip before asserting. The three parts run in order on the same main screen and peers.
 */
package com.torvano.im.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.AddFriendActivity;
import com.torvano.im.activity.AddFriendMsgActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.activity.PersonInformationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import imstub.AndroidHost;
import imstub.RawPeer;
import imstub.StubServer;

/**
 * Job: a user's profile (PersonInformationActivity) is filled from the server; its send button
 * sends a friend request with the confirmation text over the socket, which the other user gets; a
 * friend gets friend_exist; a request to the app shows as red point, notification and a row of
 * the requests screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp") // tall enough that every row is laid out
public class FriendRequestTest {

	@Test
	public void sendAndReceiveARequest() throws Exception {
		// Bob is the only friend, and Carol and Dave are strangers, so only Bob can appear in the
		// friend list.
		StubServer server = AndroidHost.server();
		String me = server.addUser("mina", "pw-mina", "Mina");
		String bob = server.addUser("bob", "pw-bob", "Bobby");
		String carol = server.addUser("carol", "pw-carol", "Carol");
		String dave = server.addUser("dave", "pw-dave", "Dave");
		server.befriend(me, bob);

		MainActivity main = Device.startSignedIn("mina", "pw-mina");
		// Bob's row showing proves that the friend list has arrived from the server, so later
		// steps do not race the sign-in.
		AndroidHost.until(() -> Device.row((ListView) main.findViewById(R.id.listview), "Bobby") != null, 10000);
		try (RawPeer carolPeer = new RawPeer(server.socketPort(), carol);
				RawPeer davePeer = new RawPeer(server.socketPort(), dave)) {
			// Both peers log in before any request, so the server has a live socket to deliver
			// Carol's request and to carry Dave's.
			carolPeer.login();
			davePeer.login();

			// Carol's profile, found on the server, and a request with a confirmation text
			PersonInformationActivity profile = openProfile(main, R.id.popupwindow_add, "carol", "Carol");
			// The profile fills in from the server later, so the username is waited for before the
			// nickname is checked.
			AndroidHost.until(() -> "carol".equals(Device.text(profile.findViewById(R.id.person_information_userName))), 5000);
			assertEquals("Carol", Device.text(profile.findViewById(R.id.person_information_nickName)));
			((EditText) profile.findViewById(R.id.person_information_editText)).setText("Hi Carol, Mina here");
			profile.findViewById(R.id.person_information_send).performClick();
			assertEquals(profile.getString(R.string.send_add_friend_success), ShadowToast.getTextOfLatestToast());
			// The toast and the finish are checked right after the click with no wait, so both
			// must happen on the click itself.
			assertTrue(profile.isFinishing());
			// Running the host for 500 ms gives the queued message time to go out before Carol's
			// peer is asked for it.
			AndroidHost.run(500);
			RawPeer.Received request = carolPeer.await("addFriend", 5000);
			assertNotNull(request);
			// The request carries Mina's id as sender and the typed confirmation text, unchanged,
			// as body.
			assertEquals(me, request.from);
			assertEquals("Hi Carol, Mina here", request.body);

			// a friend's profile, found among own friends: the server says he is one already
			PersonInformationActivity friend = openProfile(main, R.id.popupwindow_search, "Bob", "Bobby");
			friend.findViewById(R.id.person_information_send).performClick();
			// friend_exist comes as a reply rather than on the click, so the toast is polled for
			// instead of read at once.
			AndroidHost.until(() -> friend.getString(R.string.friend_exist).equals(ShadowToast.getTextOfLatestToast()), 5000);

			// Dave asks Mina: red point, notification, and his row on the requests screen
			davePeer.send("friend", "addFriend", me, "Dave from the climbing club");
			AndroidHost.until(() -> main.findViewById(R.id.right_image_red_point).getVisibility() == View.VISIBLE, 5000);
			NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification is looked up by Dave's user id parsed as an int, so the ids that
			// addUser returns must be numeric strings.
			assertNotNull(shadowOf(nm).getNotification(Integer.parseInt(dave)));
			Device.popup(main, R.id.popupwindow_friend_ask);
			AddFriendMsgActivity requests = AndroidHost.next(AddFriendMsgActivity.class, 5000);
			ListView rows = requests.findViewById(R.id.listView);
			AndroidHost.until(() -> Device.row(rows, "Dave") != null, 5000);
			assertEquals("Dave from the climbing club", Device.text(Device.row(rows, "Dave").findViewById(R.id.friend_news_tv)));
		}
	}

	/** From the main screen's popup entry to the search screen, the search, and the hit's profile. */
	private static PersonInformationActivity openProfile(MainActivity main, int entry, String keyword, String shown) {
		Device.popup(main, entry);
		AddFriendActivity search = AndroidHost.next(AddFriendActivity.class, 5000);
		ListView list = search.findViewById(R.id.search_listView);
		((EditText) search.findViewById(R.id.editText)).setText(keyword);
		search.findViewById(R.id.search_iv).performClick();
		AndroidHost.until(() -> Device.row(list, shown) != null, 5000);
		Device.tapRow(Device.row(list, shown));
		return AndroidHost.next(PersonInformationActivity.class, 5000);
	}
}
