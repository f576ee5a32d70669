package com.torvano.im.socket;

import android.content.Context;

import com.torvano.im.IMApplication;
import com.torvano.im.http.BasicInfo;
import com.torvano.im.http.HttpLoader;
import com.torvano.im.http.HttpRunnable;
import com.torvano.im.http.UserLoginInfo;
import com.torvano.im.http.bean.UserLoginBean;
import com.torvano.im.profile.Profile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import imstub.AndroidHost;
import imstub.RawPeer;

/** Shared steps of the socket tests: sign in as LoginActivity does, and read a RawPeer while the app runs. */
final class SocketSignIn {
	private SocketSignIn() {
	}

	/** LoginActivity's sign-in: saveLogin, then the three calls of LoginActivity.initSocket. */
	static void signIn(String userName, String password) {
		saveLogin(userName, password);
		Context app = IMApplication.getInstance().getApplicationContext();
		SocketReceiveTools.getInstance(app).initSocket();
		ReceiveMessageService.startReceiveService(app);
		SendOutMessageManager.getInstance().login();
	}

	/** HTTP userLogin, then the answer saved in Profile as LoginActivity does. */
	static void saveLogin(String userName, String password) {
		UserLoginInfo info = new UserLoginInfo(userName, password);
		final boolean[] done = new boolean[1];
		HttpLoader.getInstance().submit(new HttpRunnable<UserLoginBean>(IMApplication.getInstance().getHandler(), info) {
			@Override
			protected void onSucceed(BasicInfo result) {
				done[0] = true;
			}

			@Override
			protected void onError(BasicInfo result) {
				done[0] = true;
			}
		});
		AndroidHost.until(() -> done[0], 10000);
		Profile.setPassword(password);
		Profile.saveLoginBean(info.mUserBeanList.get(0));
	}

	/** Runs the app until the peer has received a frame with this method; returns it. */
	static RawPeer.Received awaitAtPeer(RawPeer peer, String method, long timeoutMs) {
		List<RawPeer.Received> got = new ArrayList<>();
		AndroidHost.until(() -> {
			try {
				RawPeer.Received r = peer.next(1);
				if (r != null && r.method.equals(method)) {
					got.add(r);
				}
				return !got.isEmpty();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}, timeoutMs);
		return got.get(0);
	}
}
