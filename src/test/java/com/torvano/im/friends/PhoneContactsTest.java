/*
 * Backs the contacts provider with a fixed phone book and gives two stub users registered numbers.
 * It then walks the contacts screen, reached from the search screen. That screen first forces the
 * own-number dialog, which refuses a malformed number and keeps showing, then stores a good one.
 * Each book entry's row is checked: a friend's number, a stranger's registered number and an
 * unregistered number each get a different state, and one entry gets no row at all. Last, a book
 * number that is registered later leads to a contact recommendation on the requests screen.
 */
package com.torvano.im.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.AddFriendActivity;
import com.torvano.im.activity.AddFriendMsgActivity;
import com.torvano.im.activity.ContactsActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.profile.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import imstub.AndroidHost;
import imstub.RawPeer;
import imstub.StubServer;

/**
 * Job: the phone contacts screen (from the search screen) asks for the own number first, then
 * uploads the device's book and shows each number's state; a user who registers a number from
 * the book later is offered on the requests screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp") // tall enough that every row is laid out
public class PhoneContactsTest {

	/** The device's contacts provider: the Phone rows of the address book. */
	public static class DeviceContacts extends Device.ReadProvider {
		/**
		 * The columns are display name, number, contact id and sort key, in the order query
		 * declares. Bob's and Frank's numbers here contain dashes or spaces while they register
		 * plain digits, so the expected matches need those separators ignored.
		 */
		static final String[][] BOOK = {
				{ "Bob Mobile", "138-0000-0002", "1", "BOB" },
				{ "Carol", "13900000003", "2", "CAROL" },
				{ "Frank", "137 0000 0004", "3", "FRANK" },
				{ "Zed", "13500000005", "4", "ZED" },
				{ "Office", "010-12345678", "5", "OFFICE" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			String[] columns = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY };
			MatrixCursor c = new MatrixCursor(columns);
			// Any other URI gets the same columns but no rows.
			if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
				for (String[] row : BOOK) {
					c.addRow(row);
				}
			}
			return c;
		}
	}

	@Test
	public void ownNumberBookAndMatch() throws Exception {
		// Registering under the contacts authority sends the app's contact queries to
		// DeviceContacts.
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		StubServer server = AndroidHost.server();
		String me = server.addUser("mina", "pw-mina", "Mina");
		String bob = server.addUser("bob", "pw-bob", "Bobby");
		String carol = server.addUser("carol", "pw-carol", "Carol");
		String frank = server.addUser("frank", "pw-frank", "Frank");
		server.befriend(me, bob);

		try (RawPeer bobPeer = new RawPeer(server.socketPort(), bob);
				RawPeer carolPeer = new RawPeer(server.socketPort(), carol);
				RawPeer frankPeer = new RawPeer(server.socketPort(), frank)) {
			for (RawPeer peer : new RawPeer[] { bobPeer, carolPeer, frankPeer }) {
				peer.login();
			}
			// Only Bob and Carol register numbers now; Frank registers only after the list has
			// been checked.
			bobPeer.send("contact", "addPhone", "", "13800000002");
			carolPeer.send("contact", "addPhone", "", "13900000003");
			// Waiting for both addSuccess replies makes sure the numbers are stored before Mina's
			// book is matched.
			assertNotNull(bobPeer.await("addSuccess", 5000));
			assertNotNull(carolPeer.await("addSuccess", 5000));

			MainActivity main = Device.startSignedIn("mina", "pw-mina");
			AndroidHost.until(() -> Device.row((ListView) main.findViewById(R.id.listview), "Bobby") != null, 10000);
			Device.popup(main, R.id.popupwindow_add);
			AddFriendActivity search = AndroidHost.next(AddFriendActivity.class, 5000);
			search.findViewById(R.id.add_friend_by_contracts_lay).performClick();
			ContactsActivity contacts = AndroidHost.next(ContactsActivity.class, 5000);

			// no own number yet: the dialog asks for it and checks it
			Dialog ask = ShadowDialog.getLatestDialog();
			assertTrue(ask.isShowing());
			EditText number = ask.findViewById(R.id.dialog_phonenum_et);
			number.setText("12345");
			ask.findViewById(R.id.button_sure).performClick();
			// The five-digit number is refused with input_num_error, and the dialog stays open for
			// another try.
			assertEquals(contacts.getString(R.string.input_num_error), ShadowToast.getTextOfLatestToast());
			assertTrue(ask.isShowing());
			number.setText("13600000001");
			ask.findViewById(R.id.button_sure).performClick();

			// the number is registered, the book uploaded, each number's state shown
			ListView list = contacts.findViewById(R.id.listView1);
			AndroidHost.until(() -> contactRow(list, "Carol") != null && contactRow(list, "Bob Mobile") != null, 10000);
			// The accepted number becomes the profile's own phone number.
			assertEquals("13600000001", Profile.getPhoneNumber());
			// Carol's number is registered but she is not a friend, so her row offers add. Bob is
			// a friend, so his row reads already_add.
			assertEquals(contacts.getString(R.string.add), state(list, "Carol"));
			assertEquals(contacts.getString(R.string.already_add), state(list, "Bob Mobile"));
			// Zed's number belongs to no user, so his row hides the add control entirely.
			assertEquals(View.GONE, contactRow(list, "Zed").findViewById(R.id.contact_add).getVisibility());
			// The Office entry is left out of the list.
			assertEquals(null, contactRow(list, "Office"));

			// Frank registers the number that is in Mina's book: he is offered on the requests screen
			frankPeer.send("contact", "addPhone", "", "13700000004");
			assertNotNull(frankPeer.await("addSuccess", 5000));
			// The red point appears once Frank registers, with no action from Mina.
			AndroidHost.until(() -> main.findViewById(R.id.right_image_red_point).getVisibility() == View.VISIBLE, 5000);
			Device.popup(main, R.id.popupwindow_friend_ask);
			AddFriendMsgActivity requests = AndroidHost.next(AddFriendMsgActivity.class, 5000);
			ListView rows = requests.findViewById(R.id.listView);
			AndroidHost.until(() -> Device.row(rows, "Frank") != null, 5000);
			// The row text is the recommend_contact_friend string followed directly by the
			// nickname Frank.
			assertEquals(contacts.getString(R.string.recommend_contact_friend) + "Frank",
					Device.text(Device.row(rows, "Frank").findViewById(R.id.friend_news_tv)));
		}
	}

	private static View contactRow(ListView list, String name) {
		// Contact rows are found through contact_name, which holds the book's display name, not a
		// user's nickname.
		return Device.row(list, R.id.contact_name, name);
	}

	private static String state(ListView list, String name) {
		return Device.text(contactRow(list, name).findViewById(R.id.contact_add));
	}
}
