/*
 * Plays the message server with a local socket that sends two frames in uneven pieces with pauses
 * between them, and checks that the app stores both bodies. The first frame's 4-byte length prefix
 * is split after 2 bytes, and the second frame's last 2 bytes arrive 2 seconds after the rest of
 * it. The frame helper builds the byte layout the receive loop reads.
 */
package com.torvano.im.socket;

import com.torvano.im.Device;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.http.bean.DefaultMessageBean;
import com.torvano.im.profile.Profile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import imstub.AndroidHost;
import imstub.StubServer;

/**
 * Frames that reach the app in pieces, as on a slow network, are read whole: the receive loop waits
 * for all four bytes of the length prefix and for every byte the prefix announces.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketSplitFrameTest {

	@Test
	public void framesArrivingInPiecesAreReadWhole() throws Exception {
		StubServer server = AndroidHost.server();
		String me = server.addUser("receiver02", "secret02", "Receiver");
		String friend = server.addUser("friend02", "secret02", "Friend");
		Device.saveLogin("receiver02", "secret02");
		byte[] first = frame("normal|receMsg|1|" + friend + "|" + me + "|2026-12-15 10:00:00|7000|", "its length came in two pieces");
		byte[] frame = frame("normal|receMsg|1|" + friend + "|" + me + "|2026-12-15 10:00:00|7001|", "arrived in two pieces");
		// Port 0 picks a free port, and a backlog of 1 takes the app's single connection on the
		// loopback address.
		try (ServerSocket network = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Profile.setPort(String.valueOf(network.getLocalPort()));// the message server is this slow network
			Thread slow = new Thread(() -> {
				try (Socket s = network.accept()) {
					OutputStream out = s.getOutputStream();
					// first is 133 bytes: 4 of prefix, 100 of head and 29 of body, with the prefix
					// saying 129. Only 2 of the 4 prefix bytes are sent now.
					out.write(first, 0, 2);// half of the length prefix
					out.flush();
					Thread.sleep(2000);
					out.write(first, 2, first.length - 2);
					// The rest of the first frame and all but the last two bytes of the second go
					// out together; the second frame is 125 bytes with prefix 121.
					out.write(frame, 0, frame.length - 2);
					out.flush();
					Thread.sleep(2000);
					out.write(frame, frame.length - 2, 2);
					out.flush();
					// Keeps the connection open for 5 more seconds instead of closing it right
					// after the last bytes.
					Thread.sleep(5000);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			slow.start();
			// Logs in with the account saved above, connecting to the port set on Profile.
			Device.socketLogin();

			AndroidHost.until(() -> {
				List<DefaultMessageBean> stored = IMDatabaseManager.getInstance().getUserMessages(friend, 1, false);
				return stored != null && stored.stream().anyMatch(m -> "its length came in two pieces".equals(m.getmSendMessage()))
						&& stored.stream().anyMatch(m -> "arrived in two pieces".equals(m.getmSendMessage()));
			}, 30000);
		}
	}

	/** Length prefix (4 bytes, big-endian), the 100-byte head, the body. */
	private static byte[] frame(String head, String body) throws Exception {
		byte[] text = body.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The prefix counts the 100-byte head plus the body, not the prefix itself.
		out.writeInt(100 + text.length);
		// Arrays.copyOf pads a shorter head with zero bytes up to 100 and cuts a longer one at
		// 100.
		out.write(Arrays.copyOf(head.getBytes(StandardCharsets.UTF_8), 100));
		out.write(text);
		return bytes.toByteArray();
	}
}
