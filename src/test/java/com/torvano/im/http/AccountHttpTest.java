/*
 * Calls the app's registration and login requests against the stub server and checks the response
 * code, the status and the returned user fields. The second test checks that a display name with
 * quotes, a backslash and a line break survives the round trip unchanged.
 */
package com.torvano.im.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.text.TextUtils;

import com.torvano.im.Device;
import com.torvano.im.http.bean.UserLoginBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import imstub.AndroidHost;

/**
 * Sign up and sign in through the app's HTTP path (Info, HttpRunnable, IgnitedHttp) against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountHttpTest {

	@Test
	public void signUpThenSignIn() {
		AndroidHost.server();// sets im.host before HttpConst is loaded

		RegeditInfo regedit = Device.call(new RegeditInfo("alice01", "secret01", "Alice"));
		assertEquals(HttpRunnable.SUCCESS, regedit.mRespCode);
		// A status code of 0 marks the registration as accepted.
		assertEquals(0, regedit.mStatus.getCode());

		UserLoginInfo login = Device.call(new UserLoginInfo("alice01", "secret01"));
		assertEquals(HttpRunnable.SUCCESS, login.mRespCode);
		UserLoginBean bean = login.mUserBeanList.get(0);
		assertEquals("alice01", bean.getUserName());
		assertEquals("Alice", bean.getPetName());
		// The server assigns the id, so the test only requires it to be non-empty.
		assertFalse(TextUtils.isEmpty(bean.getId()));

		UserLoginInfo wrong = Device.call(new UserLoginInfo("alice01", "secret02"));
		// A wrong password still gets an answer, but it is reported as an interface error carrying
		// the server's message.
		assertEquals(HttpRunnable.INTERFACE_ERROR, wrong.mRespCode);
		assertEquals("Wrong user name or password", wrong.mRespDescription);
	}

	@Test
	public void aNameWithQuotesBackslashesAndLinesComesBackWhole() {
		AndroidHost.server();
		String petName = "Bo \"Bobby\" O\\Neil\nfrom Leeds";
		Device.call(new RegeditInfo("bob0001", "secret01", petName));
		UserLoginInfo login = Device.call(new UserLoginInfo("bob0001", "secret01"));
		assertEquals(HttpRunnable.SUCCESS, login.mRespCode);
		// The name must come back character for character, so any escaping on the way out has to
		// be undone on the way back.
		assertEquals(petName, login.mUserBeanList.get(0).getPetName());
	}
}
