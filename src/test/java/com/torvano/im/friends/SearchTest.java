/*
 * Opens the search screen three times from the main screen's popup and checks where each hit
 * leads. The search entry filters the signed-in user's friends as text is typed, with no button
 * press. The add entry asks the server only when the search button is tapped. Hits are checked
 * through the started intent and its userId extra. A hit on the user's own entry goes to the
 * personal centre instead of a profile.
 */
package com.torvano.im.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.AddFriendActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.activity.PersonInformationActivity;
import com.torvano.im.activity.PersonalCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import imstub.AndroidHost;
import imstub.StubServer;

/**
 * Job: the search screen finds own friends in the database as the user types (mode 0) and users on
 * the server when the search button is pressed (mode 1); a hit opens the profile, or the personal
 * centre for oneself; no hit shows search_no_result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp") // tall enough that every row is laid out
public class SearchTest {

	@Test
	public void ownFriendsThenServerUsers() {
		StubServer server = AndroidHost.server();
		String me = server.addUser("mina", "pw-mina", "Mina");
		String bob = server.addUser("bob", "pw-bob", "Bobby");
		String carol = server.addUser("carol", "pw-carol", "Carol");
		// Only Bob is a friend, so Carol can be found only through the server search.
		server.befriend(me, bob);

		MainActivity main = Device.startSignedIn("mina", "pw-mina");
		AndroidHost.until(() -> Device.row((ListView) main.findViewById(R.id.listview), "Bobby") != null, 10000);

		// mode 0, from the popup's search entry: filters own friends as the user types
		Device.popup(main, R.id.popupwindow_search);
		AddFriendActivity local = AndroidHost.next(AddFriendActivity.class, 5000);
		ListView localList = local.findViewById(R.id.search_listView);
		EditText localBox = local.findViewById(R.id.editText);
		localBox.setText("zz");
		// A short run lets the typed text filter the list, and zz matches no friend, so the empty
		// view shows.
		AndroidHost.run(200);
		assertEquals(View.VISIBLE, local.findViewById(R.id.empty_view).getVisibility());
		localBox.setText("Bob");
		// The text Bob is expected to bring up the row showing the nickname Bobby.
		AndroidHost.until(() -> Device.row(localList, "Bobby") != null, 5000);
		assertEquals(View.GONE, local.findViewById(R.id.empty_view).getVisibility());
		Device.tapRow(Device.row(localList, "Bobby"));
		assertProfile(PersonInformationActivity.class, bob);
		// Opening a profile from a hit finishes the search screen.
		assertTrue(local.isFinishing());

		// mode 1, from the popup's add entry: asks the server when the search button is pressed
		Device.popup(main, R.id.popupwindow_add);
		AddFriendActivity remote = AndroidHost.next(AddFriendActivity.class, 5000);
		ListView remoteList = remote.findViewById(R.id.search_listView);
		EditText remoteBox = remote.findViewById(R.id.editText);
		remoteBox.setText("nobody-like-this");
		remote.findViewById(R.id.search_iv).performClick();
		// A miss shows search_no_result as a toast and also shows the empty view.
		AndroidHost.until(() -> remote.getString(R.string.search_no_result).equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals(View.VISIBLE, remote.findViewById(R.id.empty_view).getVisibility());

		// The search uses the username carol, while the hit row shows the nickname Carol.
		remoteBox.setText("carol");
		remote.findViewById(R.id.search_iv).performClick();
		AndroidHost.until(() -> Device.row(remoteList, "Carol") != null, 5000);
		Device.tapRow(Device.row(remoteList, "Carol"));
		assertProfile(PersonInformationActivity.class, carol);

		// one's own entry opens the personal centre
		Device.popup(main, R.id.popupwindow_add);
		AddFriendActivity self = AndroidHost.next(AddFriendActivity.class, 5000);
		ListView selfList = self.findViewById(R.id.search_listView);
		((EditText) self.findViewById(R.id.editText)).setText("mina");
		self.findViewById(R.id.search_iv).performClick();
		AndroidHost.until(() -> Device.row(selfList, "Mina") != null, 5000);
		Device.tapRow(Device.row(selfList, "Mina"));
		// The own hit starts the personal centre with the user's own id as userId.
		Intent centre = Device.started();
		assertEquals(PersonalCenterActivity.class.getName(), centre.getComponent().getClassName());
		assertEquals(me, centre.getStringExtra("userId"));
	}

	private static void assertProfile(Class<?> screen, String userId) {
		Intent intent = Device.started();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The extras are asserted present first, so a missing bundle fails as an assertion rather
		// than a NullPointerException.
		assertNotNull(intent.getExtras());
		assertEquals(userId, intent.getExtras().getString("userId"));
	}
}
