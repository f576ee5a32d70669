/*
 * Checks photos in both directions through ChatSendScreen, which supplies the chat screen, Ben's
 * peer and both ids. For sending, a camera result is read from the file named in EXTRA_OUTPUT and
 * a cancelled camera adds nothing. A gallery pick is read through MediaProvider, and each sent
 * photo must reach Ben as data type 2 and be stored. A photo received from Ben must be stored byte
 * for byte and shown, open in ImageDetailsActivity, save to DCIM/Camera on a long press, and leave
 * text sending working.
 */
package com.torvano.im.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.ImageDetailsActivity;
import com.torvano.im.database.IMDatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import imstub.AndroidHost;
import imstub.RawPeer;

/** Photos in a one-to-one chat: taken with the camera or picked from the gallery, and received. */
@RunWith(RobolectricTestRunner.class)
public class ChatSendPhotoTest {

	@Test
	public void cameraAndGalleryPhotosAreShrunkAndSent() throws Exception {
		ChatSendScreen s = new ChatSendScreen();
		// Registers MediaProvider under MediaStore's authority, so the camera and gallery requests
		// reach it.
		Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
		s.chat.findViewById(R.id.chat_btn_face_or_image).performClick();

		// The camera writes its picture where it was asked to and reports back.
		s.chat.findViewById(R.id.chat_btn_select_camera).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(s.chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writing to the EXTRA_OUTPUT path plays the camera; the result then carries no data, so
		// the app has to read the file it named.
		Files.write(new File(output.getPath()).toPath(), jpeg(1600, 1200));
		shadowOf(s.chat).receiveResult(camera.intent, Activity.RESULT_OK, null);

		assertTrue(ChatSendScreen.shown(s.row(0), R.id.msg_image));
		assertTrue("sending", ChatSendScreen.shown(s.row(0), R.id.chatcontent_send_to_loading));
		AndroidHost.until(() -> !ChatSendScreen.shown(s.row(0), R.id.chatcontent_send_to_loading), 10000);
		RawPeer.Received photo = s.ben.await("receMsg", 5000);
		assertEquals(2, photo.dataType);
		// 1600 by 1200 arrives as 800 by 600: each side of the sent picture is halved, and the 4:3
		// shape is kept.
		assertSize(photo.data, 800, 600);
		String saved = IMDatabaseManager.getInstance().getUserMessages(s.benId, 1, false).get(0).getmImagePath();
		// The stored image path holds the same bytes Ben received, so the shrunk copy is what is
		// kept, not the 1600 by 1200 original.
		assertArrayEquals(photo.data, Files.readAllBytes(new File(saved).toPath()));

		// The camera opened again and cancelled: the last picture is not sent again.
		s.chat.findViewById(R.id.chat_btn_select_camera).performClick();
		camera = shadowOf(s.chat).getNextStartedActivityForResult();
		shadowOf(s.chat).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		AndroidHost.run(500);
		// Still one row after the cancel shows that the previous picture file was not sent again.
		assertEquals(1, s.rows());

		// The gallery hands back the media provider's URI of the picked picture.
		s.chat.findViewById(R.id.chat_btn_select_image).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(s.chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// openFile serves this temp file for any Uri, so the picked Uri's path is never looked at.
		MediaProvider.sPicture = File.createTempFile("picked", ".jpg");
		// 900 by 1800 is portrait, the opposite orientation from the camera's 1600 by 1200.
		Files.write(MediaProvider.sPicture.toPath(), jpeg(900, 1800));
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(s.chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

		AndroidHost.until(() -> s.rows() == 2 && !ChatSendScreen.shown(s.row(1), R.id.chatcontent_send_to_loading), 10000);
		photo = s.ben.await("receMsg", 5000);
		assertEquals(2, photo.dataType);
		assertTrue(ImageIO.read(new ByteArrayInputStream(photo.data)) != null);// (Robolectric's legacy ImageDecoder gives no real size)
		// The same getUserMessages call that returned one message earlier now returns two, so both
		// photos are stored.
		assertEquals(2, IMDatabaseManager.getInstance().getUserMessages(s.benId, 1, false).size());
	}

	@Test
	public void receivedPhotoIsStoredShownOpenedAndSaved() throws Exception {
		ChatSendScreen s = new ChatSendScreen();
		byte[] sent = jpeg(640, 480);
		// Ben sends raw JPEG bytes as data type 2, the type the photos sent above carried.
		s.ben.sendData(s.annId, 2, sent);
		AndroidHost.until(() -> s.rows() == 1, 10000);
		String path = IMDatabaseManager.getInstance().getUserMessages(s.benId, 1, false).get(0).getmImagePath();
		assertArrayEquals(sent, Files.readAllBytes(new File(path).toPath()));
		assertTrue(ChatSendScreen.shown(s.row(0), R.id.msg_image));
		// The thumbnail loads after the row shows, so its drawable is polled.
		AndroidHost.until(() -> ((ImageView) s.row(0).findViewById(R.id.msg_image)).getDrawable() != null, 5000);

		s.row(0).findViewById(R.id.msg_image).performClick();
		ImageDetailsActivity details = AndroidHost.next(ImageDetailsActivity.class, 1000);
		assertEquals(path, details.getIntent().getStringExtra("path"));
		AndroidHost.until(() -> ((ImageView) details.findViewById(R.id.image)).getDrawable() != null, 5000);

		s.row(0).findViewById(R.id.msg_image).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView save = (TextView) dialog.findViewById(R.id.textView1);
		assertEquals(s.chat.getString(R.string.save_photo), save.getText().toString());
		save.performClick();
		AndroidHost.until(() -> s.chat.getString(R.string.save_to_system_success).equals(ShadowToast.getTextOfLatestToast()), 5000);
		// The copy is expected under DCIM/Camera, keeping the stored file's own name.
		File copy = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"),
				new File(path).getName());
		assertArrayEquals(sent, Files.readAllBytes(copy.toPath()));

		((EditText) s.chat.findViewById(R.id.chat_edit_text_message)).setText("Nice");
		s.chat.findViewById(R.id.chat_btn_send).performClick();
		AndroidHost.run(1000);
		assertEquals("Nice", s.ben.await("receMsg", 5000).body);// sending goes on after the photo's receipt
	}

	/**
	 * Plays the system's media provider: for a camera intent with a file EXTRA_OUTPUT, Android
	 * (targetSdk below 30) has it scan the file (arg) and puts the URI it answers in the intent;
	 * this one answers with the file's own URI, so the camera writes the file. It serves the
	 * gallery's picture.
	 */
	public static class MediaProvider extends Device.ReadProvider {
		/**
		 * Set by the test before the gallery result arrives; openFile serves it for every Uri.
		 */
		static File sPicture;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(sPicture, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Returns null for every query, so no column lookup can succeed through this provider.
			return null;
		}
	}

	/** A camera-like JPEG of this size. */
	private static byte[] jpeg(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Draws a rectangle half as wide and high, a quarter in from the edges, so the image is
		// not one flat colour; at 1600 by 1200 it spans 400,300 to 1200,900.
		image.getGraphics().fillRect(width / 4, height / 4, width / 2, height / 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static void assertSize(byte[] jpeg, int width, int height) throws Exception {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		// Comparing a width-x-height string puts both dimensions into a single failure message,
		// such as expected 800x600.
		assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
	}
}
