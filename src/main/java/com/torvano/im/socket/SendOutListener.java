package com.torvano.im.socket;

import android.app.Activity;

/**
 * Ties an Activity and a recipient user name to a callback. Both outcomes receive only the
 * HeadBean.
 */
public class SendOutListener {
	public String mSendToUserName;
	public Activity mAcitivity;
	public OnSendOutListener mOnSendOutListener;

	public SendOutListener(Activity acitivity, String sendToUserName, OnSendOutListener onSendOutListener) {
		mSendToUserName = sendToUserName;
		mAcitivity = acitivity;
		mOnSendOutListener = onSendOutListener;
	}

	public interface OnSendOutListener {
		public void onSuccess(int type, HeadBean headBeanString);

		public void onFailed(int type, HeadBean headBeanString);
	}
}
