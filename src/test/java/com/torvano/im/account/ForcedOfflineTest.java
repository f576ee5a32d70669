/*
 * Checks that a second login of the same account through a raw socket peer forces this device
 * offline. The test waits for the sign-out prompt and checks that the stored credentials were
 * cleared. It then taps the prompt's button and expects the main screen to finish and the login
 * screen to be started next.
 */
package com.torvano.im.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.LoginActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.dialog.LoginOutPromptDialog;
import com.torvano.im.profile.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import imstub.AndroidHost;
import imstub.RawPeer;
import imstub.StubServer;

/** The same user signs in on another device: the open screen is told, signs out and leads to login. */
@RunWith(RobolectricTestRunner.class)
public class ForcedOfflineTest {

	@Test
	public void signInElsewhereForcesThisDeviceOffline() throws Exception {
		StubServer server = AndroidHost.server();
		String id = server.addUser("frank01", "secret01", "Frank");
		MainActivity main = Device.signIn("frank01", "secret01");

		// The peer is closed by try-with-resources as soon as the prompt shows, so the credential
		// checks run after the second session has ended.
		try (RawPeer other = new RawPeer(server.socketPort(), id)) {
			other.login();
			AndroidHost.until(() -> ShadowDialog.getLatestDialog() instanceof LoginOutPromptDialog
					&& ShadowDialog.getLatestDialog().isShowing(), 10000);
		}
		assertEquals("", Profile.getUID());
		assertEquals("", Profile.getPassword());

		Dialog prompt = ShadowDialog.getLatestDialog();
		// button2 is the prompt's way out; the assertions below expect it to finish main and start
		// login.
		prompt.findViewById(R.id.button2).performClick();
		assertTrue(main.isFinishing());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
