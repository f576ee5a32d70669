/*
 * Pairs an Activity with a callback for phone-number lookup results. onSuccess and onFailed each
 * carry an int type and the DefaultMessageBean. The constructor only stores both references in
 * public fields.
 */
package com.torvano.im.socket;

import android.app.Activity;

import com.torvano.im.http.bean.DefaultMessageBean;

public class ReceiveAddPhoneNumberListener {

	public Activity mActivity;
	public OnReceiveAddPhoneNumberListener mOnreceiveListener;

	public ReceiveAddPhoneNumberListener(Activity activity, OnReceiveAddPhoneNumberListener onreceiveListener) {
		mActivity = activity;
		mOnreceiveListener = onreceiveListener;
	}

	public interface OnReceiveAddPhoneNumberListener {
		public void onSuccess(int type, DefaultMessageBean message);

		public void onFailed(int type, DefaultMessageBean message);
	}
}
