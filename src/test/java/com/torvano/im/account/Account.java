package com.torvano.im.account;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.torvano.im.R;
import com.torvano.im.activity.LoginActivity;
import com.torvano.im.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import imstub.AndroidHost;

/** Steps the account tests share. */
final class Account {
	private Account() {
	}

	/** Types the name and password into the login screen and taps login. */
	static LoginActivity typeAndLogin(LoginActivity login, String userName, String password) {
		((EditText) login.findViewById(R.id.username)).setText(userName);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	/** Signs in from a fresh login screen and waits for the main screen and the socket login. */
	static MainActivity signIn(String userName, String password) {
		typeAndLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), userName, password);
		MainActivity main = AndroidHost.next(MainActivity.class, 10000);
		AndroidHost.until(Account::socketLoggedIn, 10000);
		return main;
	}

	/** True once the server has answered the app's socket login. */
	static boolean socketLoggedIn() {
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("torvaNoBrocastLogin".equals(i.getAction()) && i.getBooleanExtra("isLoginIn", false)) {
				return true;
			}
		}
		return false;
	}
}
