/*
 * Drives the chat's text path end to end through ChatSendScreen: typing, sending, the row's
 * sending marker, the stored send state and what Ben's raw peer receives. Other tests cover the
 * long-press copy dialog, the face panel's insert and delete keys, face images in sent and
 * received rows, and paging in older messages when the reopened list is scrolled to the top. Small
 * helpers read the adapter's texts, find a face's grid cell and count the face images in a row.
 */
package com.torvano.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.ChatActivity;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.http.bean.DefaultMessageBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import imstub.AndroidHost;
import imstub.RawPeer;

/** Texts in a one-to-one chat: typed and sent, with faces, copied. */
@RunWith(RobolectricTestRunner.class)
public class ChatSendTextTest {

	@Test
	public void typedTextIsSentMarkedSentAndReachesTheFriend() throws Exception {
		ChatSendScreen s = new ChatSendScreen();
		EditText input = (EditText) s.chat.findViewById(R.id.chat_edit_text_message);
		View send = s.chat.findViewById(R.id.chat_btn_send);
		// The send button stays hidden while the field is empty and appears once it holds text.
		assertEquals(View.GONE, send.getVisibility());

		input.setText("Hello Ben");
		assertEquals(View.VISIBLE, send.getVisibility());
		send.performClick();
		assertEquals("", input.getText().toString());

		View row = s.row(0);
		assertEquals("Hello Ben", Device.text(row.findViewById(R.id.tv_chatcontent)));
		assertTrue("the first row shows its time", ChatSendScreen.shown(row, R.id.tv_sendtime));
		assertTrue("sending", ChatSendScreen.shown(row, R.id.chatcontent_send_to_loading));
		List<DefaultMessageBean> stored = IMDatabaseManager.getInstance().getUserMessages(s.benId, 1, false);
		assertEquals("Hello Ben", stored.get(0).getmSendMessage());
		// Before the server answers, the stored message has send state 0. It must read 1 once the
		// sending marker below has gone.
		assertEquals(0, stored.get(0).getmSendState());

		AndroidHost.until(() -> !ChatSendScreen.shown(s.row(0), R.id.chatcontent_send_to_loading), 10000);// sendBack
		assertEquals(1, IMDatabaseManager.getInstance().getUserMessages(s.benId, 1, false).get(0).getmSendState());
		RawPeer.Received got = s.ben.await("receMsg", 5000);
		assertEquals("Hello Ben", got.body);
		assertEquals(s.annId, got.from);
	}

	@Test
	public void longPressOnATextCopiesIt() throws Exception {
		ChatSendScreen s = new ChatSendScreen();
		s.ben.sendText(s.annId, "Meet at noon");
		// Ben's text arrives over the socket, so the test waits until the list holds its one row
		// before touching it.
		AndroidHost.until(() -> s.rows() == 1, 10000);
		s.row(0).findViewById(R.id.tv_chatcontent).performLongClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView copy = (TextView) dialog.findViewById(R.id.textView1);
		// The long press opens a dialog whose entry reads copy_text. Clicking it puts the text on
		// the clipboard and closes the dialog.
		assertEquals(s.chat.getString(R.string.copy_text), copy.getText().toString());
		copy.performClick();
		ClipboardManager clipboard = (ClipboardManager) s.chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Meet at noon", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void facesFromThePanelAreSentAndReceivedAsImages() throws Exception {
		ChatSendScreen s = new ChatSendScreen();
		EditText input = (EditText) s.chat.findViewById(R.id.chat_edit_text_message);
		View panel = s.chat.findViewById(R.id.chat_bottom_face_content_lay);
		// The face panel starts collapsed at height 0, and the face button gives it a height.
		assertEquals(0, panel.getLayoutParams().height);
		s.chat.findViewById(R.id.chat_btn_face_or_image).performClick();
		assertTrue(panel.getLayoutParams().height > 0);

		ViewPager pages = (ViewPager) s.chat.findViewById(R.id.chat_viewpage);
		LinearLayout dots = (LinearLayout) s.chat.findViewById(R.id.chat_face_page_index_indicator);
		// There is one indicator dot per face page.
		assertEquals(pages.getAdapter().getCount(), dots.getChildCount());
		GridView grid = (GridView) pages.getChildAt(0);
		input.setText("Hi ");
		input.setSelection(3);
		// Faces go in at the cursor, after "Hi ", as their bracketed names.
		grid.performItemClick(null, cell(grid, "smile.png"), 0);
		grid.performItemClick(null, cell(grid, "love.png"), 0);
		assertEquals("Hi [smile][love]", input.getText().toString());
		// The last cell of the page is the delete key. Here it removes the whole [love] token
		// rather than one character, which leaves one image span.
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);// the delete key
		assertEquals("Hi [smile]", input.getText().toString());
		assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);

		s.chat.findViewById(R.id.chat_btn_send).performClick();
		// The sent row draws [smile] as one image.
		assertEquals(1, faces(s.row(0)));
		AndroidHost.until(() -> !ChatSendScreen.shown(s.row(0), R.id.chatcontent_send_to_loading), 10000);
		assertEquals("Hi [smile]", s.ben.await("receMsg", 5000).body);
		input.setText(":-]");// a ] that closes no face goes as one character
		input.setSelection(3);
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		assertEquals(":-", input.getText().toString());

		s.ben.sendText(s.annId, "[love] you too");
		AndroidHost.until(() -> s.rows() == 2, 10000);
		assertEquals("[love] you too", Device.text(s.row(1).findViewById(R.id.tv_chatcontent)));
		assertEquals(1, faces(s.row(1)));
	}

	@Test
	public void olderTextsComePageByPageEachOnce() throws Exception {
		ChatSendScreen s = new ChatSendScreen();
		EditText input = (EditText) s.chat.findViewById(R.id.chat_edit_text_message);
		List<String> sent = new ArrayList<>();
		for (int i = 1; i <= 41; i++) {
			sent.add("Text " + i);
			input.setText("Text " + i);
			s.chat.findViewById(R.id.chat_btn_send).performClick();
		}

		// opened again, the chat shows the newest 20; each scroll to the top brings the ones before them
		s.chat.finish();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, s.chat.getIntent()).setup().get();
		ListView list = chat.findViewById(R.id.chat_listview);
		// With 41 sent and the newest 20 shown, the list runs from Text 22 to Text 41, which are
		// indexes 21 to 40 of sent.
		assertEquals(sent.subList(21, 41), texts(list));
		for (int page = 0; page < 3; page++) {
			// Puts the first row at the top. The scroll listener is then called by hand, because
			// nothing here scrolls the list for real.
			list.setSelection(0);
			shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		}
		// Only 21 older texts exist, so the three calls must bring each of them exactly once, in
		// order, for the list to equal the 41 sent in both length and order.
		assertEquals(sent, texts(list));
	}

	private static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are read from the adapter, not from drawn rows, so rows off screen count too.
			texts.add(((DefaultMessageBean) list.getAdapter().getItem(i)).getmSendMessage());
		}
		return texts;
	}

	private static int cell(GridView grid, String face) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (face.equals(grid.getAdapter().getItem(i))) {
				return i;
			}
		}
		// A missing face fails the test rather than clicking the wrong cell.
		throw new AssertionError("no face " + face);
	}

	/** Face images drawn in a row's text. */
	private static int faces(View row) {
		CharSequence text = ((TextView) row.findViewById(R.id.tv_chatcontent)).getText();
		// Plain text without spans counts as no faces.
		return text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length : 0;
	}
}
