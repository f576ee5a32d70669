package com.torvano.im.chat;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvano.im.R;
import com.torvano.im.activity.LoginActivity;
import com.torvano.im.activity.MainActivity;

import org.robolectric.Robolectric;

import imstub.AndroidHost;

/** What the chat tests do on screen: sign in from the login screen, find what a screen shows. */
final class Screens {
	private Screens() {
	}

	/** Signs in as the user would and waits for the main screen and the message socket's login. */
	static MainActivity signIn(String userName, String password, String uid) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.username)).setText(userName);
		((TextView) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		MainActivity main = AndroidHost.next(MainActivity.class, 10000);
		AndroidHost.until(() -> AndroidHost.server().online(uid), 10000);
		return main;
	}

	/** The first visible TextView under root showing exactly this text, or null. */
	static TextView find(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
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

	static TextView find(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	/** Waits until the screen shows the text; returns its view. */
	static TextView await(Activity activity, String text, long timeoutMs) {
		AndroidHost.until(() -> find(activity, text) != null, timeoutMs);
		TextView view = find(activity, text);
		assertNotNull(text, view);
		return view;
	}

	/** Taps the list row that shows this view. */
	static void tapRow(View view) {
		View row = row(view);
		android.widget.AbsListView list = (android.widget.AbsListView) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** The list row (a direct child of the list) holding this view. */
	static View row(View view) {
		View v = view;
		while (!(v.getParent() instanceof android.widget.AbsListView)) {
			v = (View) v.getParent();
		}
		return v;
	}
}
