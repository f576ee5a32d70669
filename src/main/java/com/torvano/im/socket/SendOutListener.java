/*
 * Binds an Activity and a target user name to a send callback. Success and failure both report an
 * int type and the HeadBean. The constructor sets the public fields.
 */
package com.torvano.im.socket;

import android.app.Activity;

public class SendOutListener {
	public String mSendToUserName;
	public Activity mActivity;
	public OnSendOutListener mOnSendOutListener;

	public SendOutListener(Activity activity, String sendToUserName, OnSendOutListener onSendOutListener) {
		mSendToUserName = sendToUserName;
		mActivity = activity;
		mOnSendOutListener = onSendOutListener;
	}

	public interface OnSendOutListener {
		public void onSuccess(int type, HeadBean headBean);

		public void onFailed(int type, HeadBean headBean);
	}
}
