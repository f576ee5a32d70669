package com.torvano.im.friends;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvano.im.R;
import com.torvano.im.activity.LoadingActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.profile.Profile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import imstub.AndroidHost;

/**
 * What the friends tests do on the device: sign in the way a device that signed in before does,
 * find rows by the name they show, and see which screen the app asked for.
 */
final class Device {

	private Device() {
	}

	/** Saved credentials, then the app's own start: the splash signs in and opens the main screen. */
	static MainActivity signIn(String userName, String password) {
		Profile.setUserName(userName);
		Profile.setPassword(password);
		Robolectric.buildActivity(LoadingActivity.class).setup();
		return AndroidHost.next(MainActivity.class, 30000);
	}

	/** The child of group showing this name in friend_name_tv (a list row), or null. */
	static View row(ViewGroup group, String name) {
		for (int i = 0; i < group.getChildCount(); i++) {
			TextView tv = group.getChildAt(i).findViewById(R.id.friend_name_tv);
			if (tv != null && name.contentEquals(tv.getText())) {
				return group.getChildAt(i);
			}
		}
		return null;
	}

	/** The cell of the grid showing this name in item_name_tv, or null. */
	static View cell(ViewGroup grid, String name) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView tv = grid.getChildAt(i).findViewById(R.id.item_name_tv);
			if (tv != null && name.contentEquals(tv.getText())) {
				return grid.getChildAt(i);
			}
		}
		return null;
	}

	/** The next activity the app asked for, skipping none; fails when there is none. */
	static Intent started() {
		AndroidHost.run(100);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (i == null) {
			throw new AssertionError("no activity was started");
		}
		return i;
	}

	/**
	 * The user comes back to the main screen from another one (the system pauses and resumes it):
	 * onResume reads both friend lists from the server; returns when they are merged into the
	 * database.
	 */
	static void backTo(MainActivity main) {
		boolean[] merged = new boolean[1];
		IMDatabaseManager.OnDBFriendListUpdateListener l = () -> merged[0] = true;
		IMDatabaseManager.getInstance().setOnDBFriendListUpdateListener(l);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		AndroidHost.until(() -> merged[0], 10000);
		AndroidHost.run(500);
		IMDatabaseManager.getInstance().unRejistDBFriendListUpdateListener(l);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
