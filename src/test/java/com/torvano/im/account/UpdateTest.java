package com.torvano.im.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.LoadingActivity;
import com.torvano.im.activity.LoginActivity;
import com.torvano.im.utils.SelfUpdateUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import imstub.AndroidHost;

/** A newer version offered at the splash: the dialog, the download service, cancel and a forced update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Test
	public void updateDownloadsTheFileWithItsNotification() {
		// the device has a memory card with room for the file
		Device.mountCard();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		AndroidHost.server().offerUpdate("2.0", "2");
		Activity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		Dialog dialog = offer(splash);
		assertEquals(splash.getString(R.string.update), Device.text(dialog.findViewById(R.id.button_sure)));
		assertEquals(splash.getString(R.string.cancel), Device.text(dialog.findViewById(R.id.button_cancel)));
		assertEquals("2.0", Device.text(dialog.findViewById(R.id.dialog_message)));

		dialog.findViewById(R.id.button_sure).performClick();
		NotificationManager nm = (NotificationManager) splash.getSystemService(Context.NOTIFICATION_SERVICE);
		AndroidHost.until(() -> {
			Notification n = shadowOf(nm).getNotification(R.id.notif_selfupdate);
			return n != null && splash.getString(R.string.update_downloaded_available)
					.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		}, 15000);
		assertEquals(4096, new File(SelfUpdateUtils.getSelfUpdateStoragePathExternal(splash)).length());
	}

	@Test
	public void cancelOnAnOptionalUpdateGoesOnToSignIn() {
		AndroidHost.server().offerUpdate("2.0", "2");
		Activity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		offer(splash).findViewById(R.id.button_cancel).performClick();
		AndroidHost.next(LoginActivity.class, 5000);
	}

	@Test
	public void aForcedUpdateClosesTheAppOnExit() {
		AndroidHost.server().offerUpdate("2.0", "1");
		Activity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		Dialog dialog = offer(splash);
		assertEquals(splash.getString(R.string.exit_app), Device.text(dialog.findViewById(R.id.button_cancel)));
		dialog.findViewById(R.id.button_cancel).performClick();
		AndroidHost.run(1000);
		assertTrue(splash.isFinishing());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static Dialog offer(Activity splash) {
		AndroidHost.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(splash.getString(R.string.update_available), Device.text(dialog.findViewById(R.id.dialog_title)));
		return dialog;
	}
}
