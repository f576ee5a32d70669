/*
 * Fills the registration form and taps option_iv through submit. Three invalid forms must each
 * show their local validation toast. A valid form must leave Profile holding the new user name and
 * nickname, open main and log the socket in. A user name that already exists on the stub server
 * must show the server's own message as the toast.
 */
package com.torvano.im.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.activity.RegeditActivity;
import com.torvano.im.profile.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import imstub.AndroidHost;

/** Sign up on the registration screen, then the automatic sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	@Test
	public void checkedFormRegistersAndSignsIn() {
		// Only starts the stub server; no user is added, because the test registers its own.
		AndroidHost.server();
		Activity regedit = Robolectric.buildActivity(RegeditActivity.class).setup().get();
		submit(regedit, "gina001", "Gina", "secret01", "secret02");
		assertEquals(regedit.getString(R.string.password_no_same), ShadowToast.getTextOfLatestToast());
		// Each invalid form differs from the valid one in a single field, so the toast shown tells
		// which rule refused it: a mismatched confirmation, a short user name, a short password.
		submit(regedit, "gina", "Gina", "secret01", "secret01");
		assertEquals(regedit.getString(R.string.user_name_length_desc), ShadowToast.getTextOfLatestToast());
		submit(regedit, "gina001", "Gina", "sec", "sec");
		assertEquals(regedit.getString(R.string.pass_word_length_desc), ShadowToast.getTextOfLatestToast());

		submit(regedit, "gina001", "Gina", "secret01", "secret01");
		AndroidHost.next(MainActivity.class, 10000);
		assertEquals("gina001", Profile.getUserName());
		assertEquals("Gina", Profile.getNickName());
		AndroidHost.until(Device::socketLoggedIn, 10000);
	}

	@Test
	public void takenUserNameShowsTheServersAnswer() {
		AndroidHost.server().addUser("hank001", "secret01", "Hank");
		Activity regedit = Robolectric.buildActivity(RegeditActivity.class).setup().get();
		submit(regedit, "hank001", "Hank", "secret02", "secret02");
		// The exact sentence comes from the server's reply, not from a string resource, so it is
		// waited for as literal text.
		AndroidHost.until(() -> "The user name hank001 is already taken".equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	private static void submit(Activity regedit, String userName, String petName, String password, String again) {
		((EditText) regedit.findViewById(R.id.username)).setText(userName);
		((EditText) regedit.findViewById(R.id.nickname)).setText(petName);
		((EditText) regedit.findViewById(R.id.password)).setText(password);
		((EditText) regedit.findViewById(R.id.confirm)).setText(again);
		regedit.findViewById(R.id.option_iv).performClick();
	}
}
