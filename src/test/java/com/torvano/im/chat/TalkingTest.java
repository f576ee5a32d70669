/*
 * Signs Alice in, puts a small JPEG at 1.jpg on the mounted card and drives TalkingActivity while
 * Bob's raw peer is connected, addressing each message by typing Bob's id into send_to. The test
 * checks data types 1, 2 and 3 for text, photo and voice, each with its exact payload. It also
 * covers a recording interrupted by the activity stopping, two playbacks that each end with the
 * player released, and the upload of 1.jpg, fetched back from the stub over HTTP. received runs
 * the looper before reading and acks every receMsg.
 */
package com.torvano.im.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.TalkingActivity;
import com.torvano.im.http.bean.DefaultMessageBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import imstub.AndroidHost;
import imstub.RawPeer;
import imstub.StubServer;

/** Job: the talking test screen sends text, voice and a photo to the id in send_to, plays voice and uploads a file. */
@RunWith(RobolectricTestRunner.class)
public class TalkingTest {

	@Test
	public void sendsTextVoiceAndPhotoAndUploads() throws Exception {
		StubServer server = AndroidHost.server();
		String alice = server.addUser("alice", "pw-alice", "Alice");
		String bob = server.addUser("bob", "pw-bob", "Bob");
		server.befriend(alice, bob);
		// the device: a mounted card holding 1.jpg at its root (the screen's fixed picture)
		Device.mountCard();
		File card = Environment.getExternalStorageDirectory();
		byte[] jpg = jpeg();
		Files.write(new File(card, "1.jpg").toPath(), jpg);
		Device.signIn("alice", "pw-alice");

		ActivityController<TalkingActivity> screen = Robolectric.buildActivity(TalkingActivity.class).setup();
		TalkingActivity talking = screen.get();
		try (RawPeer bobPhone = new RawPeer(server.socketPort(), bob)) {
			bobPhone.login();
			((TextView) talking.findViewById(R.id.send_to)).setText(bob);

			((TextView) talking.findViewById(R.id.input_text)).setText("Testing 1 2 3");
			talking.findViewById(R.id.button_text).performClick();
			// The sent text appears on the screen before Bob's phone is checked.
			Device.await(talking, "Testing 1 2 3", 5000);
			RawPeer.Received text = received(bobPhone);
			assertEquals(1, text.dataType);
			assertEquals("Testing 1 2 3", text.body);

			// Record, then the screen stops (which ends the recording) and comes back: Stop takes no
			// tap, and Record starts a new recording
			talking.findViewById(R.id.record).performClick();
			// ActivityController calls the lifecycle callbacks in the order a real stop and return
			// would.
			screen.pause().stop().restart().start().resume();
			View stop = talking.findViewById(R.id.stop);
			long now = SystemClock.uptimeMillis();
			// Raw down and up events with the same time reach Stop through its touch handling.
			// Nothing is asserted, so they only need to not throw.
			stop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
			stop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
			AndroidHost.run(200);

			// voice: Record, the microphone fills the recorder's file, Stop, Send record
			talking.findViewById(R.id.record).performClick();
			byte[] voiceBytes = "#!AMR\n recorded voice".getBytes(StandardCharsets.US_ASCII);
			Device.speak(voiceBytes);
			talking.findViewById(R.id.stop).performClick();
			talking.findViewById(R.id.sendRecord).performClick();
			RawPeer.Received voice = received(bobPhone);
			assertEquals(3, voice.dataType);
			assertArrayEquals(voiceBytes, voice.data);

			// A tap on the voice row plays it; each player is released once it has played or failed.
			List<ShadowMediaPlayer> players = new ArrayList<>();
			// From here on, each media player created adds its shadow, so the count below covers
			// the players made by the two taps.
			ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
			ListView list = talking.findViewById(R.id.listView);
			// The voice just sent is the newest row, at the last position.
			int row = list.getCount() - 1;
			list.performItemClick(null, row, row);// a file the player cannot read
			String path = ((DefaultMessageBean) list.getItemAtPosition(row)).getmImagePath();
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(500, 0));
			list.performItemClick(null, row, row);
			AndroidHost.run(1000);
			// 1000 ms outlasts the 500 ms given for the second file, so both players, the failed
			// one and the finished one, reach END.
			assertEquals(2, players.size());
			for (ShadowMediaPlayer player : players) {
				assertEquals(ShadowMediaPlayer.State.END, player.getState());
			}

			talking.findViewById(R.id.button_image).performClick();
			RawPeer.Received photo = received(bobPhone);
			assertEquals(2, photo.dataType);
			assertArrayEquals(jpg, photo.data);
		}

		// upload: the same picture goes to the upload URL from the login answer
		talking.findViewById(R.id.upload).performClick();
		// fetch gives null until the stub serves the file, so the wait polls until the upload
		// lands.
		AndroidHost.until(() -> fetch(server, "/files/1_1.jpg") != null, 10000);
		assertArrayEquals(jpg, fetch(server, "/files/1_1.jpg"));
	}

	/** Lets the app hand the message to its sender thread, then reads what Bob's phone gets. */
	private static RawPeer.Received received(RawPeer peer) throws Exception {
		AndroidHost.run(200);
		RawPeer.Received got = peer.await("receMsg", 5000);
		peer.ack(got);
		return got;
	}

	private static byte[] fetch(StubServer server, String path) {
		// Replaces /do.aspx in the stub's host URL with the file path, so files are read from the
		// same server.
		try (InputStream in = new URL(server.host().replace("/do.aspx", path)).openStream()) {
			return in.readAllBytes();
		} catch (java.io.IOException e) {
			// Any I/O failure, including a missing file, reads as null.
			return null;
		}
	}

	private static byte[] jpeg() {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// A solid 8 by 8 colour, compressed at quality 90, gives the JPEG bytes that both the
		// photo and the upload must match exactly.
		bitmap.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
