/*
 * Drives one signed-in member through a three-person group chat on the stub server, while raw
 * socket peers play the other two members and read what the app sends. Text, a gallery photo and a
 * held-to-talk voice clip must each reach both peers with the group as recipient and the right
 * data type. One peer then writes back, and the head picture in that message's row is checked by
 * reading its pixels. The png helper makes single-colour pictures, so the colours act as markers
 * that headColour can read back. Native graphics mode makes Canvas drawing produce real pixels.
 */
package com.torvano.im.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.ChatActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.database.IMDatabaseManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import imstub.AndroidHost;
import imstub.RawPeer;
import imstub.StubServer;

/** Job: text, photo and voice to a group reach every other member; a member's message shows with that member's head. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupChatTest {

	@Test
	public void groupChatReachesEveryMember() throws Exception {
		StubServer server = AndroidHost.server();
		Device.mountCard();
		String me = server.addUser("anna", "secret1", "Anna");
		String bert = server.addUser("bert", "secret1", "Bert");
		String carl = server.addUser("carl", "secret1", "Carl");
		server.befriend(me, bert);
		server.befriend(me, carl);
		// Bert's head is a solid 0xFF2266CC picture; the last check in the test looks for exactly
		// this colour in the row of his message.
		server.setPicture(bert, "bert.png", png(0xFF2266CC));
		String team = server.addGroup(me, bert, carl);
		// Both peers log in before the app signs in, so they are online when the group messages go
		// out.
		RawPeer bertPeer = new RawPeer(server.socketPort(), bert);
		RawPeer carlPeer = new RawPeer(server.socketPort(), carl);
		bertPeer.login();
		carlPeer.login();

		MainActivity main = Device.startSignedIn("anna", "secret1", 2);
		// The chat opens only once the local database lists all three members; the null check
		// keeps the size call from failing before the members are synced.
		AndroidHost.until(() -> IMDatabaseManager.getInstance().getGroupMembersListDatabase(team) != null
				&& IMDatabaseManager.getInstance().getGroupMembersListDatabase(team).size() == 3, 10000);
		ChatActivity.start(main, team);
		ChatActivity chat = AndroidHost.next(ChatActivity.class, 5000);
		ListView list = chat.findViewById(R.id.chat_listview);

		// text
		EditText input = chat.findViewById(R.id.chat_edit_text_message);
		Device.focus(chat, input);// the user taps into the field
		input.setText("Hello team");
		chat.findViewById(R.id.chat_btn_send).performClick();
		// Each peer must get its own copy: type group, Anna as sender, the group id as recipient
		// and data type 1 for text.
		for (RawPeer peer : new RawPeer[] { bertPeer, carlPeer }) {
			RawPeer.Received r = Device.receive(peer, "receMsg", 5000);
			assertEquals("group", r.type);
			assertEquals(1, r.dataType);
			assertEquals(me, r.from);
			assertEquals(team, r.to);
			assertEquals("Hello team", r.body);
		}

		// photo from the gallery: the test plays the gallery and hands back a picture
		chat.findViewById(R.id.chat_btn_select_image).performClick();
		// Robolectric records the pick request instead of opening a gallery. The test answers it
		// with a content URI whose stream is registered on the shadow resolver, so the app reads
		// the green PNG from there.
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picture = Uri.parse("content://media/external/images/media/7");
		shadowOf(chat.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png(0xFF33AA55)));
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		for (RawPeer peer : new RawPeer[] { bertPeer, carlPeer }) {
			RawPeer.Received r = Device.receive(peer, "receMsg", 5000);
			assertEquals(2, r.dataType);
			assertEquals(team, r.to);
			// A PNG was handed in, yet the sent data must start with these bytes, so the app has
			// to re-encode the picture before sending.
			assertEquals((byte) 0xFF, r.data[0]);// the picture goes as a JPEG
			assertEquals((byte) 0xD8, r.data[1]);
		}

		// voice: hold the talk button, the microphone records, release after two seconds
		chat.findViewById(R.id.chat_btn_record).performClick();
		// The record button brings up the talk button. A down touch and an up touch two seconds
		// apart stand for holding it, and the bytes given to Device.speak must come back unchanged
		// as the voice body.
		View talk = chat.findViewById(R.id.chat_btn_start_record);
		talk.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
		Device.speak("#!AMR\n voice".getBytes("ISO-8859-1"));
		AndroidHost.run(2000);
		talk.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		for (RawPeer peer : new RawPeer[] { bertPeer, carlPeer }) {
			RawPeer.Received r = Device.receive(peer, "receMsg", 5000);
			assertEquals(3, r.dataType);
			assertEquals(team, r.to);
			assertEquals("#!AMR\n voice", r.body);
		}

		// Bert writes to the group: the app shows it with Bert's head
		bertPeer.sendGroupText(team, "Hi from Bert");
		// Four rows: the three messages Anna sent plus Bert's.
		AndroidHost.until(() -> list.getAdapter().getCount() == 4, 5000);
		// The row can exist before its head picture has loaded, so the colour is waited for
		// instead of read once.
		AndroidHost.until(() -> headColour(list.getChildAt(list.getChildCount() - 1)) == 0xFF2266CC, 5000);
		View row = list.getChildAt(list.getChildCount() - 1);
		assertEquals("Hi from Bert", Device.text(row.findViewById(R.id.tv_chatcontent)));
	}

	/** The colour in the middle of the row's head picture. */
	private static int headColour(View row) {
		// The drawable is drawn into a fresh 48 by 48 bitmap and the centre pixel at 24,24 is
		// returned; png pictures are one colour, so any scaling still leaves that colour in the
		// middle.
		ImageView head = row.findViewById(R.id.iv_userhead);
		Bitmap shown = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		head.getDrawable().setBounds(0, 0, 48, 48);
		head.getDrawable().draw(new Canvas(shown));
		return shown.getPixel(24, 24);
	}


	/**
	 * Builds a 48 by 48 PNG in memory with every pixel set to argb, encoded with ImageIO.
	 */
	private static byte[] png(int argb) throws Exception {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, argb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
