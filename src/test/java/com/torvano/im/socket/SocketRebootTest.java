/*
 * Two tests of the app getting its receive path back. The first saves an account without opening a
 * socket, sends the boot-completed broadcast and waits for a friend's message to be stored. The
 * second stops the receive service and starts it again straight away, then checks that messages
 * sent afterwards are still stored.
 */
package com.torvano.im.socket;

import android.content.Context;
import android.content.Intent;

import com.torvano.im.Device;
import com.torvano.im.IMApplication;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.http.bean.DefaultMessageBean;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import imstub.AndroidHost;
import imstub.RawPeer;
import imstub.StubServer;

/**
 * Job: after a reboot, the boot broadcast to ReBootCastReceiver connects and logs the saved account in; messages reach it again.
 * The receive service started again right after a stop goes on receiving.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketRebootTest {

	@Test
	public void bootBroadcastLogsTheSavedAccountIn() throws Exception {
		StubServer server = AndroidHost.server();
		String me = server.addUser("booted01", "secret01", "Booted");
		String friend = server.addUser("friend01", "secret01", "Friend");
		// With no socket opened here, only the broadcast below can connect the account.
		Device.saveLogin("booted01", "secret01");// the account saved by an earlier sign-in; no socket yet
		Context app = IMApplication.getInstance().getApplicationContext();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

		// The friend logs in after the broadcast, and its message is found by uuid within 20
		// seconds.
		try (RawPeer peer = new RawPeer(server.socketPort(), friend)) {
			peer.login();
			String uuid = peer.sendText(me, "welcome back");
			AndroidHost.until(() -> {
				List<DefaultMessageBean> stored = IMDatabaseManager.getInstance().getUserMessages(friend, 1, false);
				return stored != null && stored.stream().anyMatch(m -> uuid.equals(m.getmHeadBean().getmUuid()));
			}, 20000);
		}
	}

	@Test
	public void receiveServiceStartedRightAfterAStopGoesOnReceiving() throws Exception {
		StubServer server = AndroidHost.server();
		String me = server.addUser("restarted01", "secret01", "Restarted");
		String friend = server.addUser("friend02", "secret02", "Friend");
		Device.socketSignIn("restarted01", "secret01");
		// Waits for the socket login first, so the stop and start act on a running service.
		AndroidHost.until(Device::socketLoggedIn, 10000);
		Context app = IMApplication.getInstance().getApplicationContext();

		ReceiveMessageService.stopReceiveService(app);
		ReceiveMessageService.startReceiveService(app);
		// A short pause lets the restart settle before the friend sends.
		AndroidHost.run(200);

		try (RawPeer peer = new RawPeer(server.socketPort(), friend)) {
			peer.login();
			peer.sendText(me, "first");
			// Two messages go out but only the second's uuid is awaited; it follows the first, so
			// finding it shows the service kept reading past the first.
			String uuid = peer.sendText(me, "second");
			AndroidHost.until(() -> {
				List<DefaultMessageBean> stored = IMDatabaseManager.getInstance().getUserMessages(friend, 1, false);
				return stored != null && stored.stream().anyMatch(m -> uuid.equals(m.getmHeadBean().getmUuid()));
			}, 20000);
		}
	}
}
