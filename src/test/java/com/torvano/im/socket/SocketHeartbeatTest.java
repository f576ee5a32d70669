/*
 * Signs one user in over the socket and waits up to 10 seconds for the last-heartbeat time to
 * change from its value before sign-in.
 */
package com.torvano.im.socket;

import com.torvano.im.Device;
import com.torvano.im.profile.SocketProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import imstub.AndroidHost;
import imstub.StubServer;

/** Job: the heartbeat starts with the socket login; the server's answer to it updates the last-heartbeat time. */
@RunWith(RobolectricTestRunner.class)
public class SocketHeartbeatTest {

	@Test
	public void heartbeatRunsAfterLogin() {
		StubServer server = AndroidHost.server();
		server.addUser("beating01", "secret01", "Beating");
		// Read before sign-in, so any later change comes from this login's heartbeat answer.
		String before = SocketProfile.getInstance().getLastHeardBeatTime();

		Device.socketSignIn("beating01", "secret01");

		AndroidHost.until(() -> !before.equals(SocketProfile.getInstance().getLastHeardBeatTime()), 10000);
	}
}
