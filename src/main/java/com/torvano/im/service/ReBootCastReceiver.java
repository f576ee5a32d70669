/*
 * Re-establishes messaging when the device finishes booting or connectivity changes. It
 * initialises the socket, starts the message receive service and then sends a login, all through
 * the application context. Other actions are ignored.
 */
package com.torvano.im.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torvano.im.IMApplication;
import com.torvano.im.socket.ReceiveMessageService;
import com.torvano.im.socket.SendOutMessageManager;
import com.torvano.im.socket.SocketReceiveTools;

public class ReBootCastReceiver extends BroadcastReceiver{

	private static final String ACTION = "android.intent.action.BOOT_COMPLETED";
	private static final String ACTION_NET = "android.net.conn.CONNECTIVITY_CHANGE";
	@Override
	public void onReceive(Context context, Intent intent) {
		// Every matching broadcast repeats all three steps, so each connectivity change triggers a
		// fresh socket init and a fresh login.
		if(TextUtils.equals(ACTION, intent.getAction()) || TextUtils.equals(ACTION_NET, intent.getAction())){
			// 开启CONNECTION Service
			SocketReceiveTools.getInstance(IMApplication.getInstance()
					.getApplicationContext()).initSocket();
			
			// 开启消息接收
			ReceiveMessageService.startReceiveService(IMApplication
					.getInstance().getApplicationContext());
			
			SendOutMessageManager.getInstance().login();  //  登陆
		}
	}

}
