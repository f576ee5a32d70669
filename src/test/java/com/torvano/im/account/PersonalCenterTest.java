/*
 * Exercises the personal centre screen, reached from the main screen's lift_image. For the
 * signed-in user, each field is edited through its dialog and checked both in Profile and, through
 * getUserInfo, on the stub server. The exit button must finish both screens, clear the credentials
 * and open login. A friend's profile, opened from the main list, must hide exit and open no edit
 * dialog. The edit helper waits for each commit before returning, so edits are applied one after
 * another.
 */
package com.torvano.im.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.LoginActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.activity.PersonalCenterActivity;
import com.torvano.im.http.bean.UserInfoBean;
import com.torvano.im.http.getUserInfo;
import com.torvano.im.profile.Profile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import imstub.AndroidHost;
import imstub.StubServer;

/** The personal centre: one's own profile edited and saved, someone else's read only, and exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp") // tall enough that every row is laid out
public class PersonalCenterTest {

	@Test
	public void ownProfileIsEditedAndSaved() throws Exception {
		String id = AndroidHost.server().addUser("ivy0001", "secret01", "Ivy");
		MainActivity main = Device.signIn("ivy0001", "secret01");
		main.findViewById(R.id.lift_image).performClick();
		PersonalCenterActivity me = AndroidHost.next(PersonalCenterActivity.class, 5000);
		assertEquals("Ivy", Device.text(me.findViewById(R.id.personal_center_nickname)));
		assertEquals("ivy0001", Device.text(me.findViewById(R.id.personal_center_username)));

		edit(me, R.id.personal_center_nickname, "Ivy Lee");
		edit(me, R.id.personal_center_signature, "Out hiking");
		// Sex is picked from option views in its own dialog rather than typed into a text box, so
		// it does not go through edit.
		me.findViewById(R.id.personal_center_sex).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.women).performClick();
		AndroidHost.until(() -> me.getString(R.string.women).equals(Device.text(me.findViewById(R.id.personal_center_sex))), 10000);
		assertEquals("Ivy Lee", Profile.getNickName());
		assertEquals("Out hiking", Profile.getSignature());

		// the test plays the gallery: it hands back the picked picture's content Uri
		me.findViewById(R.id.personal_center_head_image).performClick();
		Intent pick = shadowOf(me).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picture = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 120 by 90 PNG is registered for the content Uri, so the screen has readable bytes
		// to decode and upload.
		Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(me.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(me).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		// The upload counts as done once Profile's picture URL points at the server's /files/
		// path; the server record is read only after that.
		AndroidHost.until(() -> Profile.getPictureUrl().contains("/files/"), 10000);

		// Reading the record back from the server shows the edits were saved remotely, not only in
		// Profile.
		UserInfoBean saved = Device.call(new getUserInfo(id)).mUserInfoBean;
		assertEquals("Ivy Lee", saved.getPetName());
		assertEquals("Out hiking", saved.getSignature());
		assertEquals("女", saved.getSex());
		assertEquals(Profile.getPictureUrl(), saved.getPictureUrl());
		// Opening the stored URL shows that the server serves non-empty bytes for the uploaded
		// head image.
		try (InputStream in = new URL(saved.getPictureUrl()).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
	}

	@Test
	public void exitSignsOutToTheLoginScreen() {
		AndroidHost.server().addUser("jack001", "secret01", "Jack");
		MainActivity main = Device.signIn("jack001", "secret01");
		main.findViewById(R.id.lift_image).performClick();
		PersonalCenterActivity me = AndroidHost.next(PersonalCenterActivity.class, 5000);

		me.findViewById(R.id.personal_center_exit).performClick();
		// Both screens must be finishing right after the click, with no waiting, and the
		// credentials must be cleared before login is awaited.
		assertTrue(me.isFinishing());
		assertTrue(main.isFinishing());
		assertEquals("", Profile.getUID());
		assertEquals("", Profile.getPassword());
		AndroidHost.next(LoginActivity.class, 5000);
	}

	@Test
	public void someoneElsesProfileIsReadOnly() {
		StubServer server = AndroidHost.server();
		String me = server.addUser("kate001", "secret01", "Kate");
		String liam = server.addUser("liam001", "secret01", "Liam");
		server.befriend(me, liam);
		MainActivity main = Device.signIn("kate001", "secret01");
		ListView list = main.findViewById(R.id.listview);
		AndroidHost.until(() -> Device.row(list, "Liam") != null, 10000);
		// Tapping the percent view on Liam's row is what leads to his personal centre.
		Device.row(list, "Liam").findViewById(R.id.percent).performClick();

		PersonalCenterActivity other = AndroidHost.next(PersonalCenterActivity.class, 5000);
		// The friend's data arrives asynchronously, so his username is waited for before the other
		// fields are read.
		AndroidHost.until(() -> "liam001".equals(Device.text(other.findViewById(R.id.personal_center_username))), 10000);
		assertEquals("Liam", Device.text(other.findViewById(R.id.personal_center_nickname)));
		assertEquals(View.GONE, other.findViewById(R.id.personal_center_exit).getVisibility());
		other.findViewById(R.id.personal_center_nickname).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Taps the field, types into the dialog's box and taps sure; waits for the saved text. */
	private static void edit(PersonalCenterActivity me, int field, String value) {
		me.findViewById(field).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's text box is reached by walking the decor view for its first EditText rather
		// than by an id.
		editText(dialog.getWindow().getDecorView()).setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting for both the field's text and the commit_success toast keeps the next edit from
		// starting before this save has finished.
		AndroidHost.until(() -> value.equals(Device.text(me.findViewById(field)))
				&& me.getString(R.string.commit_success).equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	/**
	 * Depth-first search that returns the first EditText in child order, or null when the tree has
	 * none; a null makes edit throw a NullPointerException at setText.
	 */
	private static EditText editText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = editText(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
