/*
 * Drives the real login screen against the stub server. A matching password must store the uid and
 * password in Profile, open the main screen and end with the socket logged in. An empty password
 * is refused on the device itself, and a wrong one is refused by the server, with no screen opened
 * and no uid stored.
 */
package com.torvano.im.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.LoginActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.profile.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import imstub.AndroidHost;

/** Sign in from the login screen, typed as a user does. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void rightPasswordLogsTheSocketInAndOpensMain() {
		String id = AndroidHost.server().addUser("carol01", "secret01", "Carol");
		Device.typeAndLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), "carol01", "secret01");

		AndroidHost.next(MainActivity.class, 10000);
		assertEquals(id, Profile.getUID());
		assertEquals("secret01", Profile.getPassword());
		// The socket login completes after main has opened, so it is waited for rather than
		// asserted at once.
		AndroidHost.until(Device::socketLoggedIn, 10000);
	}

	@Test
	public void wrongPasswordOrEmptyFieldIsRefused() {
		AndroidHost.server().addUser("dave001", "secret01", "Dave");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Device.typeAndLogin(login, "dave001", "");
		assertEquals(login.getString(R.string.username_or_password_is_null), ShadowToast.getTextOfLatestToast());

		Device.typeAndLogin(login, "dave001", "secret02");
		AndroidHost.until(() -> login.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The extra 500 ms gives a second failure toast time to appear; the count of 2 is the
		// empty-field toast plus exactly one login_failed toast.
		AndroidHost.run(500);
		assertEquals("the failure is told once", 2, ShadowToast.shownToastCount());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("", Profile.getUID());
	}
}
