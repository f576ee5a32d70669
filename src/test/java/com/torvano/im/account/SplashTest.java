package com.torvano.im.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.torvano.im.Device;
import com.torvano.im.activity.LoadingActivity;
import com.torvano.im.activity.LoginActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.profile.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import imstub.AndroidHost;

/** The launcher: after its delay it checks the version and goes on to sign in. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void withoutSavedCredentialsGoesToLogin() {
		AndroidHost.server();
		Robolectric.buildActivity(LoadingActivity.class).setup();
		AndroidHost.run(2500);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		AndroidHost.next(LoginActivity.class, 10000);
	}

	@Test
	public void savedCredentialsSignInByItselfAndOpenMain() {
		String id = AndroidHost.server().addUser("erin001", "secret01", "Erin");
		// a device that signed in before
		Profile.setUserName("erin001");
		Profile.setPassword("secret01");
		Robolectric.buildActivity(LoadingActivity.class).setup();

		AndroidHost.next(MainActivity.class, 15000);
		assertEquals(id, Profile.getUID());
		AndroidHost.until(Device::socketLoggedIn, 10000);
	}
}
