/*
 * Starts LoadingActivity against the stub server and watches what it launches. Nothing opens
 * before its delay. It goes to login when no credentials are stored, and to main after an
 * automatic sign-in when they are. Nothing opens if the splash is left early. When the version
 * check hangs, login opens exactly once with the timeout toast.
 */
package com.torvano.im.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.LoadingActivity;
import com.torvano.im.activity.LoginActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.http.HttpLoader;
import com.torvano.im.profile.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import imstub.AndroidHost;

/** The launcher: after its delay it checks the version and goes on to sign in, or to login when the check times out. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void withoutSavedCredentialsGoesToLogin() {
		AndroidHost.server();
		Robolectric.buildActivity(LoadingActivity.class).setup();
		AndroidHost.run(2500);
		// Nothing has started after 2500 ms of run, so the next screen waits for the splash delay
		// rather than opening at once.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		AndroidHost.next(LoginActivity.class, 10000);
	}

	@Test
	public void leftBeforeItsDelayOpensNothing() {
		AndroidHost.server();
		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		AndroidHost.run(1000);
		// Backing out at 1000 ms, before the delay ends, must cancel the pending launch; running
		// 5000 ms more shows that nothing fires later.
		splash.onBackPressed();
		AndroidHost.run(5000);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	@Test
	public void aVersionCheckAnsweredAfterTheTimeoutOpensLoginOnce() {
		AndroidHost.server();
		HttpLoader.getInstance().pause();// the network holds the version check
		Robolectric.buildActivity(LoadingActivity.class).setup();
		AndroidHost.next(LoginActivity.class, 120000);// 20 s of real time
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connect_service_time_out), ShadowToast.getTextOfLatestToast());

		// Releasing the held reply after login has opened checks that a late answer does not start
		// a second screen.
		HttpLoader.getInstance().resume();
		AndroidHost.run(3000);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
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
