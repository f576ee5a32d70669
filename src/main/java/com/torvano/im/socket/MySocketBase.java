/*
 * Holds one shared TCP connection to the server address and port from Profile, and lends its
 * streams to other classes. initConnect closes any earlier socket, connects with a 20-second
 * timeout, broadcasts the connected state, takes the input and output streams, and starts the
 * receive service. It returns 0 on success, 1 when the connection is refused or the host is
 * unknown, and 2 on any other failure. reConnect wraps initConnect and, on success, queues a login
 * through SendOutMessageManager. An exit flag, set by clearSocket and cleared by initConnect and
 * login, makes getSocket and reConnect refuse to connect.
 */
package com.torvano.im.socket;

import android.content.Context;
import android.content.Intent;

import com.torvano.im.IMApplication;
import com.torvano.im.profile.Profile;
import com.torvano.im.profile.SocketProfile;
import com.torvano.im.utils.MyLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 * Socket 接收与发送信息类
 */
public class MySocketBase {
	/**
	 * Set by clearSocket; while true, getSocket returns null and reConnect returns false without
	 * trying.
	 */
	private  boolean mIsExit = false;
	private Socket mSocket;
	/**
	 * Set true only after connect succeeds; initConnect's catch blocks and clearSocket set it
	 * false.
	 */
	private boolean mIsConnected;// socket 是否连接
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private Context mContext;

	private static MySocketBase mMySocketBase;

	/**
	 * reConnect resets this to 1 before its loop, so each call makes exactly one attempt.
	 */
	private int reConnectTimes = 1; // 重连次数

	/**
	 * Result codes returned by initConnect; reConnect stops retrying on SOCKET_CONNECT_EXCEPTION.
	 */
	private static int SOCKET_CONNECT_SUCCESS = 0;
	private static int SOCKET_CONNECT_EXCEPTION = 1;
	private static int SOCKET_OTHER_EXCEPTION = 2;

	/**
	 * Created on the first call and shared after that.
	 */
	public static MySocketBase getInstance() {
		if (mMySocketBase == null) {
			mMySocketBase = new MySocketBase();
		}
		return mMySocketBase;
	}

	/*
	 * 初始化Socket连接
	 */
	Object initConnectObject = new Object();

	public int initConnect() {
		// The lock keeps two callers from closing and replacing mSocket at the same time.
		synchronized (initConnectObject) {
			int connectCode;
			try {
				if (mSocket != null) {
					// Closing the old socket first means only one connection is ever held.
					mSocket.close();// 关闭现有连接
				}
				
			// Clears the exit flag, so a connection asked for after clearSocket is not refused.
			setmIsExit(false);

				mSocket = new Socket();
				// A port string that is not a number throws NumberFormatException, which falls to
				// the generic catch and gives code 2.
				SocketAddress remoteAddr = new InetSocketAddress(Profile.getIP(), Integer.parseInt(Profile.getPort()));
				// A timeout throws SocketTimeoutException, which is not a ConnectException, so it
				// also yields code 2.
				mSocket.connect(remoteAddr, 20000);
				mSocket.setKeepAlive(true);// 设置保持连接

				mIsConnected = true;// 标志Socket 已连接
				sendBroadCastConnectStateChanged(true);
				// Streams are fetched only after connect, so initInputStream takes its open-socket
				// branch.
				initInputStream();
				initOutPutStream();// 初始化读写
				ReceiveMessageService.startReceiveService(IMApplication.getInstance().getApplicationContext());
				MyLog.e("socket 连接", "socket 连接成功*******************************");

				connectCode = SOCKET_CONNECT_SUCCESS;
			} catch (ConnectException e) {// 连接异常
				mIsConnected = false;
				connectCode = SOCKET_CONNECT_EXCEPTION;
			} catch (UnknownHostException e) {// 连接异常
				mIsConnected = false;
				connectCode = SOCKET_CONNECT_EXCEPTION;
			} catch (Exception e) {
				MyLog.e("socket", "socket connect Exception initConnect() ==" + e.toString());
				mIsConnected = false;
				connectCode = SOCKET_OTHER_EXCEPTION;
			}

			return connectCode;
		}
	}

	/**
	 * 根据socket 状态返回 Socket 对象
	 */

	public Socket getSocket() {
		// mSocket is assigned before connect, so after a failed connect this returns an
		// unconnected socket rather than null.
		if (ismIsExit()) {
			return null;
		} else {
			if (mSocket == null) {
				initConnect(); // 连接socket
			} 
				return mSocket;
		}
	}

	/**
	 * 清除现有socket
	 */
	public void clearSocket() {
		if (mSocket != null) {
			try {
				// The exit flag is set before close, so a reader that fails because of this close
				// cannot reconnect through reConnect.
				setmIsExit(true);
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The fields are reset even when no socket existed.
		mSocket = null;
		mIsConnected = false;
		mInputStream = null;
		mOutputStream = null;
	}

	/**
	 * @return socket 是否连接
	 */
	public boolean isConnected() {
		return mIsConnected;
	}

	/**
	 * 获取 socket 的输入流
	 */
	public InputStream getInputStream() {
		return mInputStream;
	}

	/**
	 * @return socket 的输出流
	 */
	public OutputStream getOutputStream() {
		return mOutputStream;
	}

	public boolean ismIsExit() {
		return mIsExit;
	}

	public void setmIsExit(boolean mIsExit) {
		this.mIsExit = mIsExit;
	}

	/**
	 * 重新连接
	 */

	public boolean reConnect() {
		// This takes the class lock, which is separate from initConnectObject.
		synchronized (MySocketBase.class) {
			if (!ismIsExit()) {
					reConnectTimes =1;
					// The loop runs once. Code 1 returns false at once, and code 2 leaves the loop
					// and also returns false.
					for (int i = 0; i < reConnectTimes; i++) {
						int connectCode = initConnect();
						if (connectCode == SOCKET_CONNECT_SUCCESS) {

							// Receive service start repeats what initConnect did. login also
							// starts the heartbeat thread.
							ReceiveMessageService.startReceiveService(IMApplication.getInstance().getApplicationContext());
							SendOutMessageManager.getInstance().login();
							return true;
						} else if (connectCode == SOCKET_CONNECT_EXCEPTION) {
							return false;
						}
					}
					return false;
				
				
				}else{
				return false;
			}
		}

	}

	/**
	 * When the socket is missing or closed, this reconnects and then reads from the new mSocket.
	 * An IOException leaves mInputStream null.
	 */
	private InputStream initInputStream() {
		InputStream inputStream = null;
		try {
			if (mSocket != null && !mSocket.isClosed()) {
				inputStream = mSocket.getInputStream();
			} else {
				if (reConnect()) {
					inputStream = mSocket.getInputStream();
				}
			}
		} catch (IOException e) {
			MyLog.e("socket exception InitInputStream()", e.toString());
			e.printStackTrace();
		}
		mInputStream = inputStream;
		return mInputStream;
	}

	/**
	 * This reconnects only when mSocket is null. A closed socket makes getOutputStream throw,
	 * which is caught, leaving mOutputStream null.
	 */
	private OutputStream initOutPutStream() {
		OutputStream outputStream = null;
		try {
			if (mSocket == null) {
				reConnect();
			}
			outputStream = mSocket.getOutputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mOutputStream = outputStream;
		return outputStream;
	}

	/**
	 * Sends the state as a boolean extra under SocketProfile's connect action.
	 */
	private void sendBroadCastConnectStateChanged(boolean isConnected) {
		Intent intent = new Intent();
		intent.setAction(SocketProfile.ACTION_BROAD_CAST_CONNECT);
		intent.putExtra(SocketProfile.PARAMS_CONNECT, isConnected);
		IMApplication.getInstance().getApplicationContext().sendBroadcast(intent);
	}

}
