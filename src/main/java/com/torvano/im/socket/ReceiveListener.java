/*
 * Binds an Activity and a sender user name to a receive callback. onSuccess gets the full message
 * bean, while onFailed gets only the HeadBean; both also get an int type. The constructor sets the
 * public fields.
 */
package com.torvano.im.socket;

import android.app.Activity;

import com.torvano.im.http.bean.DefaultMessageBean;

public class ReceiveListener {

	public String mReceiveFromUserName;
	public Activity mActivity;
	public OnReceiveListener mOnreceiveListener;

	public ReceiveListener(Activity activity, String receiveFromUserName, OnReceiveListener onreceiveListener) {
		mReceiveFromUserName = receiveFromUserName;
		mActivity = activity;
		mOnreceiveListener = onreceiveListener;
	}

	public interface OnReceiveListener {
		public void onSuccess(int type, DefaultMessageBean message);

		public void onFailed(int type, HeadBean headBean);
	}
}
