/*
 * Exercises voice messages through ChatSendScreen. One test holds the record button with raw touch
 * events, first too briefly and then long enough. The other checks a received voice that is
 * stored, marked unread, switched to the earpiece by a long press and played on the shadow media
 * player. VOICE is both what the microphone yields and what Ben sends, so byte equality shows the
 * file travels unchanged.
 */
package com.torvano.im.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.database.IMDatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import imstub.AndroidHost;
import imstub.RawPeer;

/** Voice messages in a one-to-one chat: recorded and sent, received and played. */
@RunWith(RobolectricTestRunner.class)
public class ChatSendVoiceTest {
	/**
	 * ISO-8859-1 maps each character to one byte, so the array matches the text character for
	 * character.
	 */
	private static final byte[] VOICE = "#!AMR\n voice of three seconds".getBytes(StandardCharsets.ISO_8859_1);

	@Test
	public void heldRecordButtonRecordsAndSendsOnRelease() throws Exception {
		ChatSendScreen s = new ChatSendScreen();
		s.chat.findViewById(R.id.chat_btn_record).performClick();
		View hold = s.chat.findViewById(R.id.chat_btn_start_record);

		touch(hold, MotionEvent.ACTION_DOWN);
		// A 300 ms hold is too short: the release gives the record_time_smailer toast and adds no
		// row.
		AndroidHost.run(300);
		touch(hold, MotionEvent.ACTION_UP);
		assertEquals(s.chat.getString(R.string.record_time_smailer), ShadowToast.getTextOfLatestToast());
		assertEquals(0, s.rows());

		touch(hold, MotionEvent.ACTION_DOWN);
		Device.speak(VOICE);// while the button is held
		// After a 2000 ms hold, the release yields one row, which is sent with data type 3 and the
		// spoken bytes.
		AndroidHost.run(2000);
		touch(hold, MotionEvent.ACTION_UP);

		assertEquals(1, s.rows());
		assertTrue("sending", ChatSendScreen.shown(s.row(0), R.id.chatcontent_send_to_loading));
		AndroidHost.until(() -> !ChatSendScreen.shown(s.row(0), R.id.chatcontent_send_to_loading), 10000);
		RawPeer.Received voice = s.ben.await("receMsg", 5000);
		assertEquals(3, voice.dataType);
		assertArrayEquals(VOICE, voice.data);
	}

	@Test
	public void receivedVoiceShowsUnreadAndPlaysThroughTheChosenOutput() throws Exception {
		ChatSendScreen s = new ChatSendScreen();
		s.ben.sendData(s.annId, 3, VOICE);
		AndroidHost.until(() -> s.rows() == 1, 10000);
		// The received voice is saved to a file, and the stored message keeps that file's path in
		// its image path field.
		String path = IMDatabaseManager.getInstance().getUserMessages(s.benId, 1, false).get(0).getmImagePath();
		assertArrayEquals(VOICE, Files.readAllBytes(new File(path).toPath()));
		assertTrue("unread", ChatSendScreen.shown(s.row(0), R.id.tv_chatcontent_no_read_red_point));

		// earpiece instead of the speaker
		View title = s.chat.findViewById(R.id.title_text_tv_right_image);
		assertEquals(View.GONE, title.getVisibility());
		s.row(0).findViewById(R.id.msg_image).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView choice = (TextView) dialog.findViewById(R.id.textView1);
		assertEquals(s.chat.getString(R.string.headphone_style), choice.getText().toString());
		choice.performClick();
		// Choosing headphone_style shows the title's right image, and playback below then sets the
		// audio mode to MODE_IN_CALL.
		assertEquals(View.VISIBLE, title.getVisibility());

		// The speaker: the player knows the stored file as a voice of 1.5 s.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1500, 0));
		ImageView voice = (ImageView) s.row(0).findViewById(R.id.msg_image);
		voice.performClick();
		assertFalse(ChatSendScreen.shown(s.row(0), R.id.tv_chatcontent_no_read_red_point));
		assertTrue("playing", ((AnimationDrawable) voice.getDrawable()).isRunning());
		AudioManager audio = (AudioManager) s.chat.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		// 2000 ms outlasts the 1500 ms the player was given, so playback has ended, the animation
		// is gone and the message is stored as played.
		AndroidHost.run(2000);
		assertFalse("played to the end", voice.getDrawable() instanceof AnimationDrawable);
		assertEquals(1, IMDatabaseManager.getInstance().getUserMessages(s.benId, 1, false).get(0).getmIsPlayed());
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// Builds one event at (10, 10) with no meta state; sending down and then up makes a press
		// and a release.
		MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
		view.dispatchTouchEvent(event);
		// The event comes from a shared pool, so it is returned once dispatched.
		event.recycle();
	}
}
