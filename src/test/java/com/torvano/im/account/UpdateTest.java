/*
 * Tests the self-update flow. The stub server offers version 2.0 and the splash shows the
 * update_available dialog, found by offer. Its buttons lead to a download by SelfUpdateService, on
 * to sign-in, or to closing the app. Two tests drive the service directly: one cancels
 * mid-download against a local slow HTTP server, and one restarts it with a null intent.
 * downloadedShown reads the notif_selfupdate notification's title to tell that a download has
 * finished.
 */
package com.torvano.im.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.LoadingActivity;
import com.torvano.im.activity.LoginActivity;
import com.torvano.im.service.SelfUpdateService;
import com.torvano.im.utils.SelfUpdateUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import imstub.AndroidHost;

/** A newer version offered at the splash: the dialog, the download service (cancelled, restarted), cancel and a forced update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Test
	public void updateDownloadsTheFileWithItsNotification() {
		// the device has a memory card with room for the file
		Device.mountCard();
		// Registers ample block counts for the external storage path, so the card looks to have
		// room for the file.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// The second argument decides the cancel button, as the tests below show: "2" gives a
		// cancel that goes on to sign in, "1" gives an exit_app button that closes the app.
		AndroidHost.server().offerUpdate("2.0", "2");
		Activity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		Dialog dialog = offer(splash);
		assertEquals(splash.getString(R.string.update), Device.text(dialog.findViewById(R.id.button_sure)));
		assertEquals(splash.getString(R.string.cancel), Device.text(dialog.findViewById(R.id.button_cancel)));
		assertEquals("2.0", Device.text(dialog.findViewById(R.id.dialog_message)));

		dialog.findViewById(R.id.button_sure).performClick();
		AndroidHost.until(() -> downloadedShown(splash), 15000);
		assertEquals(4096, new File(SelfUpdateUtils.getSelfUpdateStoragePathExternal(splash)).length());
	}

	@Test
	public void cancelDuringTheDownloadKeepsNoPartOfTheFile() throws Exception {
		Device.mountCard();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// a slow server: the first 4 KB of 12 KB, then the rest once the test lets it go on
		CountDownLatch goOn = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/update.apk", ex -> {
			// 12288 is declared as the body length, so the client expects the 8192 bytes that are
			// still held back by the latch.
			ex.sendResponseHeaders(200, 12288);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(new byte[4096]);
				out.flush();
				// The handler blocks here for up to 10 s, so the file stays at 4096 bytes while
				// the test cancels.
				goOn.await(10, TimeUnit.SECONDS);
				out.write(new byte[8192]);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		slow.start();
		Context app = RuntimeEnvironment.getApplication();
		File apk = new File(SelfUpdateUtils.getSelfUpdateStoragePathExternal(app));
		apk.delete();// the path is the JVM's, so an earlier test's download may lie there
		Robolectric.buildService(SelfUpdateService.class, new Intent().putExtra("url",
				"http://127.0.0.1:" + slow.getAddress().getPort() + "/update.apk")).create().startCommand(0, 1);
		AndroidHost.until(() -> apk.length() == 4096, 10000);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(nm).getNotification(R.id.notif_selfupdate).contentIntent.send();// the cancel action
		AndroidHost.run(500);
		// The rest of the body is released only after the cancel, so the service must drop the
		// partial file rather than complete it.
		goOn.countDown();
		AndroidHost.until(() -> !apk.exists(), 10000);
		AndroidHost.run(500);
		// The latest toast is still update_download_started, so the cancel showed no toast of its
		// own.
		assertEquals(app.getString(R.string.update_download_started), ShadowToast.getTextOfLatestToast());
		slow.stop(0);
	}

	@Test
	public void aServiceRestartedWithoutItsIntentOffersTheStoredUpdate() throws Exception {
		Device.mountCard();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		Context app = RuntimeEnvironment.getApplication();
		SelfUpdateService service = Robolectric.buildService(SelfUpdateService.class).create().get();
		// the system restarts the sticky service with no intent: nothing stored, nothing to download
		service.onStartCommand(null, 0, 1);

		// once the update is stored (a valid package signed as the app), a restart offers it to install
		String path = SelfUpdateUtils.getSelfUpdateStoragePathExternal(app);
		File apk = new File(path);
		// The parent directories may not exist yet on the mounted card, so they are created before
		// 4096 zero bytes are written.
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), new byte[4096]);
		PackageInfo update = new PackageInfo();
		update.packageName = app.getPackageName();
		update.signatures = new Signature[] { new Signature("0a0b0c") };
		// The archive reports the app's own package name and signature, and the installed package
		// is given that same signature, so comparing the two finds a match.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, update);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = update.signatures;
		// Another null intent, now with startId 2; this time the stored file must lead to the
		// downloaded notification.
		service.onStartCommand(null, 0, 2);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		AndroidHost.until(() -> downloadedShown(app), 5000);
		shadowOf(nm).getNotification(R.id.notif_selfupdate).contentIntent.send();
		AndroidHost.run(500);
		// Tapping that notification must start ACTION_VIEW on the stored file's Uri.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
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
		// The run lets the exit take effect; a finishing splash with no started activity shows the
		// app closed instead of going on to sign in.
		AndroidHost.run(1000);
		assertTrue(splash.isFinishing());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** The notification says the update is downloaded and ready to install. */
	private static boolean downloadedShown(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(R.id.notif_selfupdate);
		// String.valueOf turns a missing title into text, so a notification without a title
		// compares unequal instead of throwing.
		return n != null && context.getString(R.string.update_downloaded_available)
				.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
	}

	private static Dialog offer(Activity splash) {
		// Waits for any showing dialog, then asserts by its title that it is the update dialog, so
		// an unrelated dialog fails the test instead of being used.
		AndroidHost.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(splash.getString(R.string.update_available), Device.text(dialog.findViewById(R.id.dialog_title)));
		return dialog;
	}
}
