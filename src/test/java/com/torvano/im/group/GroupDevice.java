package com.torvano.im.group;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torvano.im.activity.LoadingActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.profile.Profile;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import imstub.AndroidHost;
import imstub.RawPeer;

/** The device under test for the group jobs: signs a user in from the splash and reaches the main screen. */
final class GroupDevice {
	private GroupDevice() {
	}

	/** Signs in with saved credentials (as a device that signed in before) and waits for the friends to be stored. */
	static MainActivity signIn(String userName, String password, int friends) {
		Profile.setUserName(userName);
		Profile.setPassword(password);
		Robolectric.buildActivity(LoadingActivity.class).setup();
		MainActivity main = AndroidHost.next(MainActivity.class, 30000);
		AndroidHost.until(() -> IMDatabaseManager.getInstance().getAllFriendList() != null
				&& IMDatabaseManager.getInstance().getAllFriendList().size() == friends, 10000);
		return main;
	}

	/** Waits for the app to start an activity of this class and starts it as the system does; its controller plays the lifecycle on. */
	static <T extends Activity> ActivityController<T> open(Class<T> cls, long timeoutMs) {
		Intent[] found = new Intent[1];
		AndroidHost.until(() -> {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			while (intent != null && !cls.getName().equals(intent.getComponent().getClassName())) {
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			found[0] = intent;
			return intent != null;
		}, timeoutMs);
		return Robolectric.buildActivity(cls, found[0]).setup();
	}

	/** Runs the app until the peer receives a frame with this method. */
	static RawPeer.Received receive(RawPeer peer, String method, long timeoutMs) {
		RawPeer.Received[] got = new RawPeer.Received[1];
		AndroidHost.until(() -> {
			try {
				got[0] = peer.await(method, 10);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return got[0] != null;
		}, timeoutMs);
		return got[0];
	}
}
