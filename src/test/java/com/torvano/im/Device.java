/*
 * Static steps for Robolectric tests that drive the app the way a user or the system would.
 * Sign-in comes in three forms: through the login screen (signIn), through the splash with saved
 * credentials (startSignedIn), and without any screen (socketSignIn). Waiting goes through
 * AndroidHost.until with a condition and a timeout, and one-element arrays carry results out of
 * those lambdas. The view helpers find text, rows and popups inside the live view tree. open and
 * started read activity starts that the shadow application recorded, and each read removes the
 * intent from that queue.
 */
package com.torvano.im;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.torvano.im.activity.LoadingActivity;
import com.torvano.im.activity.LoginActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.http.BasicInfo;
import com.torvano.im.http.HttpLoader;
import com.torvano.im.http.HttpRunnable;
import com.torvano.im.http.UserLoginInfo;
import com.torvano.im.profile.Profile;
import com.torvano.im.socket.ReceiveMessageService;
import com.torvano.im.socket.SendOutMessageManager;
import com.torvano.im.socket.SocketReceiveTools;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import imstub.AndroidHost;
import imstub.RawPeer;

/**
 * What the job tests do on the device under test: sign in, find and tap what a screen shows, take
 * up the screens the app starts, and wait for what a second device (RawPeer) gets.
 */
public final class Device {
	private Device() {
	}

	/** Types the name and password into the login screen and taps login. */
	public static LoginActivity typeAndLogin(LoginActivity login, String userName, String password) {
		((TextView) login.findViewById(R.id.username)).setText(userName);
		((TextView) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	/** Signs in from a fresh login screen as the user would; waits for the main screen and the socket login. */
	public static MainActivity signIn(String userName, String password) {
		// A fresh LoginActivity is set up so its views exist before typing.
		typeAndLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), userName, password);
		MainActivity main = AndroidHost.next(MainActivity.class, 10000);
		// The main screen can appear before the socket login is answered, so that answer is waited
		// for separately.
		AndroidHost.until(Device::socketLoggedIn, 10000);
		return main;
	}

	/** True once the server has answered the app's socket login. */
	public static boolean socketLoggedIn() {
		// Searches every broadcast recorded since the start, so this stays true once a successful
		// login broadcast was sent.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("torvaNoBrocastLogin".equals(i.getAction()) && i.getBooleanExtra("isLoginIn", false)) {
				return true;
			}
		}
		return false;
	}

	/** A device that signed in before: saved credentials, then the app's own start; the splash signs in and opens the main screen. */
	public static MainActivity startSignedIn(String userName, String password) {
		// The credentials are saved before LoadingActivity starts so that it finds them.
		Profile.setUserName(userName);
		Profile.setPassword(password);
		Robolectric.buildActivity(LoadingActivity.class).setup();
		return AndroidHost.next(MainActivity.class, 30000);
	}

	/** The same, and waits until this many friends are stored. */
	public static MainActivity startSignedIn(String userName, String password, int friends) {
		MainActivity main = startSignedIn(userName, password);
		// Waits for exactly this number of friends, checking for a null list first.
		AndroidHost.until(() -> IMDatabaseManager.getInstance().getAllFriendList() != null
				&& IMDatabaseManager.getInstance().getAllFriendList().size() == friends, 10000);
		return main;
	}

	/** LoginActivity's sign-in without its screen: saveLogin, then the three calls of LoginActivity.initSocket. */
	public static void socketSignIn(String userName, String password) {
		saveLogin(userName, password);
		socketLogin();
	}

	/** The socket part of LoginActivity's sign-in, to the server the saved login names. */
	public static void socketLogin() {
		Context app = IMApplication.getInstance().getApplicationContext();
		SocketReceiveTools.getInstance(app).initSocket();
		ReceiveMessageService.startReceiveService(app);
		SendOutMessageManager.getInstance().login();
	}

	/** HTTP userLogin, then the answer saved in Profile as LoginActivity does. */
	public static void saveLogin(String userName, String password) {
		// Expects at least one user bean in the answer; a failed login makes get(0) throw.
		UserLoginInfo info = call(new UserLoginInfo(userName, password));
		Profile.setPassword(password);
		Profile.saveLoginBean(info.mUserBeanList.get(0));
	}

	/** Runs the request as the app does and lets the main looper run until the answer is delivered. */
	public static <I extends BasicInfo<?>> I call(I info) {
		final boolean[] done = new boolean[1];
		HttpLoader.getInstance().submit(new HttpRunnable<>(IMApplication.getInstance().getHandler(), info) {
			@Override
			protected void onSucceed(BasicInfo result) {
				// Success and error both end the wait, and the caller inspects info itself.
				done[0] = true;
			}

			@Override
			protected void onError(BasicInfo result) {
				done[0] = true;
			}
		});
		AndroidHost.until(() -> done[0], 10000);
		return info;
	}

	/** Runs r a hundred times on a thread of its own, as another thread of the app would at the same time. */
	public static Thread repeat(Runnable r) {
		Thread t = new Thread(() -> {
			for (int i = 0; i < 100; i++) {
				r.run();
			}
		});
		// A daemon thread, so an unfinished run does not keep the test JVM alive.
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** The device has its memory card in (Robolectric's is "removed"). */
	public static void mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The device's microphone: MediaRecorder fills the file it was given. Under Robolectric it writes
	 * nothing, so the sound goes into the newest recording file of the app's cache folder.
	 */
	public static void speak(byte[] sound) {
		java.io.File newest = null;
		// The cache folder must exist and hold a recording. Of files with equal timestamps, the
		// last one listed wins.
		for (java.io.File f : new java.io.File(com.torvano.im.utils.Config.PATH_CACHE).listFiles()) {
			if (f.getName().endsWith(".amr") && (newest == null || f.lastModified() >= newest.lastModified())) {
				newest = f;
			}
		}
		assertNotNull("no recording started", newest);
		try {
			// Replaces the file's whole contents with the given sound.
			java.nio.file.Files.write(newest.toPath(), sound);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The view takes the focus; Robolectric's ShadowActivity answers getCurrentFocus from a field of its own, so it is told. */
	public static void focus(Activity activity, View view) {
		view.requestFocus();
		shadowOf(activity).setCurrentFocus(view);
	}

	/** The text a TextView shows. */
	public static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The first visible TextView under root showing exactly this text, or null. */
	public static TextView find(View root, String text) {
		// A hidden or gone view is skipped together with its whole subtree.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// contentEquals compares with any CharSequence, so styled text still matches. The search
		// is depth-first in child order.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static TextView find(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	/** Waits until the screen shows the text; returns its view. */
	public static TextView await(Activity activity, String text, long timeoutMs) {
		AndroidHost.until(() -> find(activity, text) != null, timeoutMs);
		// The lambda's result is not kept, so the view is looked up again. The assertion message
		// is the text being sought.
		TextView view = find(activity, text);
		assertNotNull(text, view);
		return view;
	}

	/** The child of group (a list row, a grid cell) whose view id shows this text, or null. */
	public static View row(ViewGroup group, int id, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			// findViewById also checks the child itself, not only its descendants.
			TextView tv = group.getChildAt(i).findViewById(id);
			if (tv != null && text.contentEquals(tv.getText())) {
				return group.getChildAt(i);
			}
		}
		return null;
	}

	/** The row of a friends list showing this name, or null. */
	public static View row(ViewGroup group, String name) {
		return row(group, R.id.friend_name_tv, name);
	}

	/** The list row (a direct child of the list) holding this view. */
	public static View rowOf(View view) {
		View v = view;
		// The view must lie inside an AbsListView; otherwise the walk fails once it runs out of
		// View parents.
		while (!(v.getParent() instanceof AbsListView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** Taps the list row that holds this view. */
	public static void tapRow(View view) {
		View row = rowOf(view);
		AbsListView list = (AbsListView) row.getParent();
		// The list maps the row to its adapter position, which also accounts for any header rows.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Opens the main screen's title popup and taps this entry. */
	public static void popup(MainActivity main, int entry) {
		main.findViewById(R.id.right_image).performClick();
		// Taken from the popup most recently shown, so the title button must open it first.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(entry).performClick();
	}

	/**
	 * The user comes back to the main screen from another one (the system pauses and resumes it):
	 * onResume reads both friend lists from the server; returns when they are merged into the
	 * database.
	 */
	public static void backTo(MainActivity main) {
		boolean[] merged = new boolean[1];
		IMDatabaseManager.OnDBFriendListUpdateListener l = () -> merged[0] = true;
		// Registered before the pause so that an early merge is not missed.
		IMDatabaseManager.getInstance().setOnDBFriendListUpdateListener(l);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		AndroidHost.until(() -> merged[0], 10000);
		// Gives the screen time to redraw from the merged data.
		AndroidHost.run(500);
		// Removed so later steps do not set a stale flag.
		IMDatabaseManager.getInstance().unRejistDBFriendListUpdateListener(l);
	}

	/** The next activity the app asked for, skipping none; fails when there is none. */
	public static Intent started() {
		// Lets queued work run first so that a pending activity start is recorded.
		AndroidHost.run(100);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (i == null) {
			throw new AssertionError("no activity was started");
		}
		return i;
	}

	/** Waits for the app to start an activity of this class and starts it as the system does; its controller plays the lifecycle on. */
	public static <T extends Activity> ActivityController<T> open(Class<T> cls, long timeoutMs) {
		Intent[] found = new Intent[1];
		AndroidHost.until(() -> {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// Intents of other classes are taken off the queue and dropped while searching.
			while (intent != null && !cls.getName().equals(intent.getComponent().getClassName())) {
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			found[0] = intent;
			return intent != null;
		}, timeoutMs);
		// Built from the recorded intent so the activity receives its extras.
		return Robolectric.buildActivity(cls, found[0]).setup();
	}

	/** Runs the app until the peer receives a frame with this method; returns it. */
	public static RawPeer.Received receive(RawPeer peer, String method, long timeoutMs) {
		RawPeer.Received[] got = new RawPeer.Received[1];
		AndroidHost.until(() -> {
			try {
				// Each poll waits briefly on the peer. The checked exception is wrapped because
				// the lambda cannot throw it.
				got[0] = peer.await(method, 10);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return got[0] != null;
		}, timeoutMs);
		return got[0];
	}

	/** A device content provider that only answers reads: the tests' providers say what they read. */
	public abstract static class ReadProvider extends android.content.ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
