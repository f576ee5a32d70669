/*
 * Signs a user in over the socket and sends a text, a photo file and a voice file through
 * SendOutMessageManager to a friend played by a raw peer. Each send waits for the peer's receMsg
 * before the next, so the three received messages line up with the three sends. At the end, all
 * three stored messages must have send state 1, which the server's sendBack sets.
 */
package com.torvano.im.socket;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.torvano.im.Device;
import com.torvano.im.IMApplication;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.http.bean.DefaultMessageBean;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import imstub.AndroidHost;
import imstub.RawPeer;
import imstub.StubServer;

/** Job: text, photo and voice sent through SendOutMessageManager reach the friend, and the sendBack marks each stored message sent. */
@RunWith(RobolectricTestRunner.class)
public class SocketSendTest {

	@Test
	public void textPhotoAndVoiceReachTheFriendAndAreMarkedSent() throws Exception {
		StubServer server = AndroidHost.server();
		server.addUser("sender01", "secret01", "Sender");
		String friend = server.addUser("friend01", "secret01", "Friend");
		try (RawPeer peer = new RawPeer(server.socketPort(), friend)) {
			peer.login();
			Device.socketSignIn("sender01", "secret01");
			Context app = IMApplication.getInstance().getApplicationContext();
			// the camera and the microphone hand back their files
			File photo = new File(app.getCacheDir(), "photo.jpg");
			// The file contents are plain text, so the received bodies can be compared as strings.
			Files.write(photo.toPath(), "photo bytes".getBytes(StandardCharsets.UTF_8));
			File voice = new File(app.getCacheDir(), "voice.amr");
			Files.write(voice.toPath(), "#!AMR voice".getBytes(StandardCharsets.UTF_8));
			// The test checks the stored state rather than the callbacks, so the listener does
			// nothing.
			SendOutMessageManager.OnSendMessageListener ignore = new SendOutMessageManager.OnSendMessageListener() {
				@Override
				public void onSendSuccess(DefaultMessageBean message) {
				}

				@Override
				public void onSendFailed(DefaultMessageBean message) {
				}
			};

			SendOutMessageManager.getInstance().sendTextMessage(app, false, "hello there", friend, ignore);
			RawPeer.Received text = Device.receive(peer, "receMsg", 20000);
			SendOutMessageManager.getInstance().sendImageMessage(app, false, photo.getPath(), friend, ignore);
			RawPeer.Received image = Device.receive(peer, "receMsg", 20000);
			SendOutMessageManager.getInstance().sendRecordMessage(app, false, voice.getPath(), friend, ignore);
			RawPeer.Received record = Device.receive(peer, "receMsg", 20000);

			// Data types are 1 for text, 2 for image and 3 for voice; the image and voice bodies
			// are the file contents byte for byte.
			assertEquals(1, text.dataType);
			assertEquals("hello there", text.body);
			assertEquals(2, image.dataType);
			assertEquals("photo bytes", image.body);
			assertEquals(3, record.dataType);
			assertEquals("#!AMR voice", record.body);
			// Exactly three stored messages for the friend, all with send state 1.
			AndroidHost.until(() -> {
				List<DefaultMessageBean> stored = IMDatabaseManager.getInstance().getUserMessages(friend, 1, false);
				return stored != null && stored.size() == 3 && stored.stream().allMatch(m -> m.getmSendState() == 1);
			}, 10000);
		}
	}
}
