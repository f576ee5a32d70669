/*
 * Bundles the activity, the target user name and the callback for a short message; the constructor
 * sets all three public fields.
 */
package com.torvano.im.socket;

import android.app.Activity;

public class ShortMessageReceiveListener
{
	public Activity mActivity;

	public String mReceiveSendToUserName;

	public OnShortReceiveListener mOnreceiveListener;

	public ShortMessageReceiveListener(Activity activity,
									   String receiveUserName, OnShortReceiveListener onReceiveListener)
	{
		this.mActivity = activity;
		this.mReceiveSendToUserName = receiveUserName;
		this.mOnreceiveListener = onReceiveListener;
	}

	public interface OnShortReceiveListener
	{
		/**
		 * Both callbacks get the reply's code and its header bean.
		 */
		void onSuccess(int receiveCode, HeadBean resultHeadBean);
		void onFailed(int receiveCode, HeadBean resultHeadBean);
	}

}
