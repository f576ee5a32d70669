/*
 * Runs a background thread that reads length-prefixed packets from the shared socket, parses each
 * packet's header, and routes it by message type and method. The reader thread only parses. Each
 * result is wrapped in a Message with a WHAT_ code and posted to the application's
 * ReceiveMessageHandler. That handler does the database writes, the listener calls through
 * SocketReceiveTools and the system notifications, all on its own thread. The service is started
 * and stopped through intents, and the volatile stop flag is the only channel between the service
 * and the reader loop. Heartbeats update the last heartbeat time, login and logout replies become
 * broadcasts, and group creation or joining refreshes the group list over HTTP before storing it
 * on a separate thread.
 */
package com.torvano.im.socket;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.torvano.im.IMApplication;
import com.torvano.im.data.PhoneNumberBean;
import com.torvano.im.database.FriendDatabaseBean;
import com.torvano.im.database.IMContactDBManager;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.http.BasicInfo;
import com.torvano.im.http.GetAllGroupListInfo;
import com.torvano.im.http.HttpLoader;
import com.torvano.im.http.HttpRunnable;
import com.torvano.im.http.bean.DefaultMessageBean;
import com.torvano.im.http.bean.GroupMemberItemBean;
import com.torvano.im.profile.SocketProfile;
import com.torvano.im.utils.MyLog;
import com.torvano.im.utils.RZNotificationManager;
import com.torvano.im.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Android may create the service once and then deliver many start commands. Both onCreate and the
 * start action call startReceiveMsgIfNeed, which returns early while a reader thread is still
 * alive. onBind returns null, so the service works only as a started service.
 */
public class ReceiveMessageService extends Service {
	/**
	 * Both action strings are used to build the intents below and to match them in onStartCommand,
	 * so each pair must stay equal.
	 */
	private static final String ACTION_START_RECEIVE = "start_receive";
	private static final String ACTION_STOP_RECEIVE = "stop_receive";

	/**
	 * Guards the alive check on mReceiveThread and the clearing of that field in the
	 * uncaught-exception handler.
	 */
	private Object mLock = new Object();

	/**
	 * If the service is new, onCreate and then onStartCommand both call startReceiveMsgIfNeed; the
	 * second call returns early because the thread is already alive.
	 */
	public static void startReceiveService(Context context) {
		Intent intent = new Intent(ACTION_START_RECEIVE);
		intent.setClass(context, ReceiveMessageService.class);

		context.startService(intent);
	}

	/**
	 * Stopping also goes through startService rather than stopService, so the service itself keeps
	 * running and only the reader loop is told to end.
	 */
	public static void stopReceiveService(Context context) {
		Intent intent = new Intent(ACTION_STOP_RECEIVE);
		intent.setClass(context, ReceiveMessageService.class);

		context.startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startReceiveMsgIfNeed();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Android passes a null intent when it restarts a sticky service, and the default from
		// super.onStartCommand is sticky. In that case nothing is dispatched, because onCreate has
		// already started the reader.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}

		String action = intent.getAction();

		// Empty or unknown actions are ignored.
		if (!TextUtils.isEmpty(action)) {
			if (TextUtils.equals(action, ACTION_START_RECEIVE)) {
				startReceiveMsgIfNeed();
			} else if (TextUtils.equals(action, ACTION_STOP_RECEIVE)) {
				stopReceiveService();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	public void startReceiveMsgIfNeed() {
		mIsReceiveThreadStop = false;// 线程还活着时也要清除停止标志，否则它会退出
		synchronized (mLock) {
			if (mReceiveThread != null && mReceiveThread.isAlive()) {
				return;
			}
		}

		// A fresh runnable and thread are built on every restart; a Thread object cannot be
		// started twice.
		mReceiveRunnable = new ReceiveSocketMegRunnable();
		mReceiveThread = new Thread(mReceiveRunnable);

		// If the loop dies from an uncaught exception, the handler clears mReceiveThread so the
		// reference to the dead thread does not linger.
		mReceiveThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				synchronized (mLock) {
					mReceiveThread = null;
				}
			}
		});

		mReceiveThread.start();

		MyLog.e("接收Service", "接收服务");
	}

	/**
	 * Only sets the flag; the thread is not interrupted. The loop sees the flag at its next check,
	 * so it first finishes the current receiveMessage call, which may be blocked in a read, and
	 * then the 500 ms sleep.
	 */
	private void stopReceiveService() {
		mIsReceiveThreadStop = true;

		mReceiveRunnable = null;
	}

	/**
	 * Assigned in startReceiveMsgIfNeed and cleared under mLock when the thread dies from an
	 * exception.
	 */
	private Thread mReceiveThread;
	private ReceiveSocketMegRunnable mReceiveRunnable;
	/**
	 * Volatile so the stop written by the main thread reaches the reader loop without locking;
	 * every start request clears it again.
	 */
	volatile boolean mIsReceiveThreadStop = false;
	/**
	 * Set true on each loop pass and false once the loop exits.
	 */
	private boolean mReceiveThreadRunState = false;

	/**
	 * Each pass makes one receiveMessage call, which reads at most one packet, and then pauses 500
	 * ms. An interrupt during the pause is logged and the loop continues.
	 */
	class ReceiveSocketMegRunnable implements Runnable {

		@Override
		public void run() {
			while (!mIsReceiveThreadStop) {
				mReceiveThreadRunState = true;
				receiveMessage();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					MyLog.i("socket state", e.toString());
				}
			}
			mReceiveThreadRunState = false;
		}
	}

	/**
	 * Static, so reads are serialized across all instances. receiveMessage is also static
	 * synchronized, and the lock is released in its finally block.
	 */
	private static Lock mReceiveLock = new ReentrantLock();

	/**
	 * Reads one packet. A 4-byte prefix gives total, the number of bytes that follow it. Those
	 * bytes are either a LENGTH_NORMAL header plus payload, or a heartbeat of exactly LENGTH_HEART
	 * bytes. Exceptions inside the read are caught and posted as WHAT_RECEIVE_FAILED, so the
	 * caller's loop keeps running.
	 */
	private static synchronized void receiveMessage() {
		InputStream inputStream = null;

		// A failing getInputStream leaves inputStream null, which sends control to the reconnect
		// branch at the end.
		try {
			inputStream = MySocketBase.getInstance().getSocket().getInputStream();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Reading goes ahead only when a stream was obtained and either the socket reports
		// connected or the network state is OFFLINE; in every other case MySocketBase is asked to
		// reconnect.
		if (inputStream != null && (MySocketBase.getInstance().getSocket().isConnected()
				|| Utils.getNetworkState(IMApplication.getInstance().getApplicationContext()) == Utils.NETWORK_STATE.OFFLINE)) {
			mReceiveLock.lock();
			try {
				// The first read is sized to the prefix only, so no body bytes are taken along
				// with it.
				byte[] readBuffer = new byte[HeadString.LENGTH_LENGTH_BUFFER];
				int readedLen = 0;
				int tempReaded = -1;
				// Starting total at 4 only keeps the loop condition true until the real length
				// replaces it.
				int total = 4;
				// False only during the first read, which holds the prefix; every later read
				// carries body bytes.
				boolean isBreak = false;
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				// the first 4 bytes carry the length of the rest of the packet; readedLen counts them too
				while (readedLen < total + HeadString.LENGTH_LENGTH_BUFFER) {
					// Blocks until at least one byte arrives or the stream ends, and may return
					// fewer bytes than the buffer holds.
					tempReaded = inputStream.read(readBuffer);

					// A value of -1 means end of stream. The loop exits after requesting a
					// reconnect, and whatever was collected so far still goes through the length
					// checks below.
					if (tempReaded == -1) {
						// 服务器关闭了连接，重新连接
						MySocketBase.getInstance().reConnect();
						break;
					}

					if (!isBreak) {
						if (tempReaded < HeadString.LENGTH_LENGTH_BUFFER) {// 长度前缀分几次到达，读满4个字节再解析
							// readFully blocks until the missing prefix bytes arrive, and throws
							// EOFException if the stream ends; the outer catch turns that into a
							// receive failure. DataInputStream adds no buffering, so nothing past
							// the prefix is consumed.
							new DataInputStream(inputStream).readFully(readBuffer, tempReaded, HeadString.LENGTH_LENGTH_BUFFER - tempReaded);
							tempReaded = HeadString.LENGTH_LENGTH_BUFFER;
						}
						isBreak = true;
						total = Utils.bytesToInt(readBuffer);
						MyLog.e("total size ", "arraySize =" + readBuffer.length + " total = " + total + "==="
								+ readBuffer[0] + " & " + readBuffer[1] + " & " + readBuffer[2] + " & " + readBuffer[3]);
						// A length under 4 is rejected before any body bytes are read.
						if (total < 4) {
							throw new IOException("invalid packet length: " + total);
						}
					} else {
						// Only tempReaded bytes are copied, because a read may fill the buffer
						// only partly.
						outStream.write(readBuffer, 0, tempReaded);
					}

					readedLen += tempReaded;
					// Gives the number of body bytes still missing, capped at 1024 so no read runs
					// past this packet. Example with total 2000: after the prefix, readedLen is 4
					// and 2000 is capped to 1024. A full read makes readedLen 1028 and the next
					// buffer 976. Reading those gives 2004, which is 2000 + 4, so the loop ends
					// with exactly 2000 bytes collected.
					int allocateValue = total - readedLen + HeadString.LENGTH_LENGTH_BUFFER;
					if (allocateValue > 1024) {
						allocateValue = 1024;
					}
					readBuffer = new byte[allocateValue];
				}

				// Holds the body only, without the prefix. Its length equals total unless the
				// stream ended early.
				byte[] headAndMessage = outStream.toByteArray();
				outStream.close();

				// The packet kind is chosen by length alone. A length above the heartbeat size
				// means header plus body, exactly the heartbeat size means a heartbeat, and
				// anything shorter is read and dropped.
				if (total > HeadString.LENGTH_HEART) {
					// sm is new and empty; it only feeds the log line.
					DefaultMessageBean sm = new DefaultMessageBean();
					// The header is parsed from the start of the body before the length check
					// below.
					HeadBean hb = AnalysisTool.analysisMessageHead(headAndMessage);

					MyLog.e("接收的普通消息", hb.toString() + " = " + sm.getmSendMessage());
					// Both checks guard the copy: the body must hold at least a full header and
					// must really contain total bytes.
					if (total < HeadString.LENGTH_NORMAL || headAndMessage.length < total) {
						throw new IOException("invalid packet length: " + total);
					}
					// The payload is everything after the fixed header. If total were
					// LENGTH_NORMAL + 20, message would hold the last 20 bytes.
					byte[] message = new byte[total - HeadString.LENGTH_NORMAL];
					System.arraycopy(headAndMessage, HeadString.LENGTH_NORMAL, message, 0, message.length);
					// Routing is by message type, then by method. Combinations not matched here
					// are read and dropped without a notice.
					if (TextUtils.equals(hb.getmMessageType(), HeadString.MessageType.MESSAGE_TYPE_NORMAL)) {
						if (TextUtils.equals(hb.getmMethod(), HeadString.HeadMethod.METHOD_RECE_MESSAGE)) {
							// Text uses the text parser, while image and record share the image
							// parser. Data types not listed are dropped.
							switch (hb.getmDataType()) {
							case HeadString.HeadMessageType.TYPE_MESSAGE_TEXT:
								DefaultMessageBean receiveServiceMessage = AnalysisTool.analysisTextMessageByteArrayList(hb,
										message);
								receiveListenerSuccess(HeadString.CODE_RECEIVE_SUCCESS, receiveServiceMessage);
								break;
							case HeadString.HeadMessageType.TYPE_MESSAGE_IMAGE:
								receiveServiceMessage = AnalysisTool.analysisImageMessageByteArrayList(hb, message);
								receiveListenerSuccess(HeadString.CODE_RECEIVE_SUCCESS, receiveServiceMessage);
								break;
							case HeadString.HeadMessageType.TYPE_MESSAGE_RECORD:
								receiveServiceMessage = AnalysisTool.analysisImageMessageByteArrayList(hb, message);
								receiveListenerSuccess(HeadString.CODE_RECEIVE_SUCCESS, receiveServiceMessage);
								break;
							}

						} else if (TextUtils.equals(hb.getmMethod(), HeadString.HeadMethod.METHOD_LOGIN)) {
							// A login reply only broadcasts a login-state change; its payload is
							// not parsed.
							sendBroadCastAccountChanged(true);
						} else if (TextUtils.equals(hb.getmMethod(), HeadString.HeadMethod.METHOD_SEND_BACK)) {
							// The header itself is posted because the handler casts
							// WHAT_SEND_MESSAGE_SUCCESS objects to HeadBean; rsm is not passed on.
							DefaultMessageBean rsm = new DefaultMessageBean();
							rsm.setmHeadBean(hb);
							sendMessageListenerSuccess(HeadString.CODE_SEND_SUCCESS, hb);
						}
					} else if (TextUtils.equals(hb.getmMessageType(), HeadString.MessageType.MESSAGE_TYPE_SYSTEM)) {
						// Among system messages only the offline-user method acts. Push messages
						// and all other methods are ignored.
						if (!TextUtils.equals(hb.getmMethod(), HeadString.HeadMethod.METHOD_SYSTEM_PUSH)) {
							if (TextUtils.equals(hb.getmMethod(), HeadString.HeadMethod.METHOD_SYSTEM_OFFLINE_USER)) {
								sendBroadCastLoginOut();
							}
						}
					} else if (TextUtils.equals(hb.getmMessageType(), HeadString.MessageType.MESSAGE_TYPE_FRIEND)) {
						// A confirmed friend request also marks the sender's matched phone contact
						// as already added. This database write runs here on the reader thread,
						// not through the handler.
						if (TextUtils.equals(hb.getmMethod(), HeadString.HeadMethod.METHOD_ADD_SURE)) {
							DefaultMessageBean receiveServiceMessage = AnalysisTool.analysisTextMessageByteArrayList(hb,
									message);
							receiveAddFriendListenerSuccess(HeadString.CODE_ADD_FRIEND, receiveServiceMessage);
							IMContactDBManager.getInstance(IMApplication.getInstance().getApplicationContext())
									.updateMatchContactState(hb.getmFromUserId(), PhoneNumberBean.STATE_ALREAD_ADD);
						} else if (TextUtils.equals(hb.getmMethod(), HeadString.HeadMethod.METHOD_ADD_FRIEND)) {
							DefaultMessageBean receiveServiceMessage = AnalysisTool.analysisTextMessageByteArrayList(hb,
									message);
							receiveAddFriendListenerSuccess(HeadString.CODE_ADD_FRIEND, receiveServiceMessage);
						} else if (TextUtils.equals(hb.getmMethod(), HeadString.HeadMethod.METHOD_ADD_EXIST)) {
							DefaultMessageBean receiveServiceMessage = AnalysisTool.analysisTextMessageByteArrayList(hb,
									message);
							receiveAddFriendListenerSuccess(HeadString.CODE_ADD_FRIEND, receiveServiceMessage);
						}
					} else if (TextUtils.equals(hb.getmMessageType(), HeadString.MessageType.MESSAGE_TYPE_CONTACT)) {
						// Contact results are all posted with a fixed code of 1.
						if (TextUtils.equals(hb.getmMethod(), HeadString.HeadMethod.METHOD_ADD_SUCCESS)) {
							// 添加通讯录联系人成功
							DefaultMessageBean receiveServiceMessage = AnalysisTool.analysisTextMessageByteArrayList(hb,
									message);
							receiveAddPhoneNumberSuccess(1, receiveServiceMessage);
						} else if (TextUtils.equals(hb.getmMethod(), HeadString.HeadMethod.METHOD_ADD_ERROR)) {
							// 添加通讯录联系人失败
							DefaultMessageBean receiveServiceMessage = AnalysisTool.analysisTextMessageByteArrayList(hb,
									message);
							receiveAddPhoneNumberFailed(1, receiveServiceMessage);
						} else if (TextUtils.equals(hb.getmMethod(), HeadString.HeadMethod.METHOD_MATCH_PHONE)) {
							// 获取到后台匹配过滤之后的手机号码
							DefaultMessageBean receiveServiceMessage = AnalysisTool.analysisTextMessageByteArrayList(hb,
									message);
							receiveMatchPhone(1, receiveServiceMessage);
						}
					} else if (TextUtils.equals(hb.getmMessageType(), HeadString.MessageType.MESSAGE_TYPE_GROUP)) {
						// Group chat messages are parsed and posted like one-to-one messages; the
						// handler tells them apart by the header's message type.
						if (TextUtils.equals(hb.getmMethod(), HeadString.HeadMethod.METHOD_RECE_MESSAGE)) {
							switch (hb.getmDataType()) {
							case HeadString.HeadMessageType.TYPE_MESSAGE_TEXT:
								DefaultMessageBean receiveServiceMessage = AnalysisTool.analysisTextMessageByteArrayList(hb,
										message);
								receiveListenerSuccess(HeadString.CODE_RECEIVE_SUCCESS, receiveServiceMessage);
								break;
							case HeadString.HeadMessageType.TYPE_MESSAGE_IMAGE:
								receiveServiceMessage = AnalysisTool.analysisImageMessageByteArrayList(hb, message);
								receiveListenerSuccess(HeadString.CODE_RECEIVE_SUCCESS, receiveServiceMessage);
								break;
							case HeadString.HeadMessageType.TYPE_MESSAGE_RECORD:
								receiveServiceMessage = AnalysisTool.analysisImageMessageByteArrayList(hb, message);
								receiveListenerSuccess(HeadString.CODE_RECEIVE_SUCCESS, receiveServiceMessage);
								break;
							}
						} else if (TextUtils.equals(hb.getmMethod(), HeadString.HeadMethod.METHOD_ADD_MEMBER)) {
							DefaultMessageBean receiveServiceMessage = AnalysisTool.analysisTextMessageByteArrayList(hb,
									message);
							receiveAddMember(1, receiveServiceMessage);
						} else if (TextUtils.equals(hb.getmMethod(), HeadString.HeadMethod.METHOD_ADD_GROUP)) {
							DefaultMessageBean receiveServiceMessage = AnalysisTool.analysisTextMessageByteArrayList(hb,
									message);
							receiveAddGroup(1, receiveServiceMessage);
						} else if (TextUtils.equals(hb.getmMethod(), HeadString.HeadMethod.METHOD_EXIT_GROUP)) {
							DefaultMessageBean receiveServiceMessage = AnalysisTool.analysisTextMessageByteArrayList(hb,
									message);
							receiveExitGroup(1, receiveServiceMessage);
						} else if (TextUtils.equals(hb.getmMethod(), HeadString.HeadMethod.METHOD_REMOVE_GROUP)) {
							DefaultMessageBean receiveServiceMessage = AnalysisTool.analysisTextMessageByteArrayList(hb,
									message);
							receiveRemoveGroup(1, receiveServiceMessage);
						} else if (TextUtils.equals(hb.getmMethod(), HeadString.HeadMethod.METHOD_MODIFY_GROUP_NAME)) {
							DefaultMessageBean receiveServiceMessage = AnalysisTool.analysisTextMessageByteArrayList(hb,
									message);
							receiveModifyGroupName(1, receiveServiceMessage);
						} else if (TextUtils.equals(hb.getmMethod(), HeadString.HeadMethod.METHOD_OPERATE_BACK)) {
							DefaultMessageBean receiveServiceMessage = AnalysisTool.analysisTextMessageByteArrayList(hb,
									message);
							receiveGroupOperBack(1, receiveServiceMessage);
						} else if (TextUtils.equals(hb.getmMethod(), HeadString.HeadMethod.METHOD_SEND_BACK)) {
							DefaultMessageBean rsm = new DefaultMessageBean();
							rsm.setmHeadBean(hb);
							sendMessageListenerSuccess(HeadString.CODE_SEND_SUCCESS, hb);
						}
					}
				} else if (total == HeadString.LENGTH_HEART) {
					// The heartbeat body is copied into an array of exactly LENGTH_HEART bytes. A
					// shorter body, left by an early end of stream, leaves the tail zero; a longer
					// one is rejected.
					byte[] head = new byte[HeadString.LENGTH_HEART];
					if (headAndMessage.length > head.length) {
						throw new IOException("invalid packet length: " + headAndMessage.length);
					}
					System.arraycopy(headAndMessage, 0, head, 0, headAndMessage.length);
					MyLog.e("心跳消息", HeartBeatBean.getHeartBeatBeanByBytes(head).toString());
					// Stores the local arrival time in milliseconds, as a string.
					SocketProfile.getInstance().setLastHeardBeatTime(System.currentTimeMillis() + "");
				}

			} catch (Exception e) {
				// Every failure posts a receive failure with a null header, including parse
				// errors, the length checks above and readFully's EOF. The caller loop then tries
				// again after its pause.
				receiveListenerFailed(HeadString.CODE_RECEIVE_FAILED, null);
				e.printStackTrace();
				MyLog.i("receive receiveMessage socket exception", e.toString());
			} finally {
				// Unlocking in finally means a throw never leaves the static lock held.
				mReceiveLock.unlock();
			}
		} else {
			// The reconnect is only requested; the loop comes back here after its 500 ms pause.
			MyLog.e("socket", "socket lost connect at receiveMessage()");
			MySocketBase.getInstance().reConnect();
		}
	}

	/**
	 * Each helper below wraps a result in a Message: the WHAT code, the code in arg1 and the
	 * payload in obj. It then posts the Message to the application's ReceiveMessageHandler, so all
	 * database and listener work leaves the reader thread. The obj type must match the cast in
	 * that WHAT code's case.
	 */
	private static void receiveListenerFailed(int code, HeadBean hb) {
		Message msg = new Message();
		msg.what = WHAT_RECEIVE_FAILED;
		msg.arg1 = code;
		msg.obj = hb;
		IMApplication.getInstance().getReceiveMessageHandler().sendMessage(msg);
	}

	private static void receiveListenerSuccess(int code, DefaultMessageBean receiveMessage) {
		Message msg = new Message();
		msg.what = WHAT_RECEIVE_SUCCESS;
		msg.arg1 = code;
		msg.obj = receiveMessage;
		IMApplication.getInstance().getReceiveMessageHandler().sendMessage(msg);
	}

	private static void sendMessageListenerSuccess(int code, HeadBean hb) {
		Message msg = new Message();
		msg.what = WHAT_SEND_MESSAGE_SUCCESS;
		msg.arg1 = code;
		msg.obj = hb;
		IMApplication.getInstance().getReceiveMessageHandler().sendMessage(msg);
	}

	private static void receiveAddFriendListenerSuccess(int code, DefaultMessageBean receiveMessage) {
		Message msg = new Message();
		msg.what = WHAT_RECEIVE_ADD_FRIEND_SUCCESS;
		msg.arg1 = code;
		msg.obj = receiveMessage;
		IMApplication.getInstance().getReceiveMessageHandler().sendMessage(msg);
	}

	private static void receiveAddPhoneNumberSuccess(int code, DefaultMessageBean receiveMessage) {
		Message msg = new Message();
		msg.what = WHAT_ADD_PHONE_NUMBER_SUCCESS;
		msg.arg1 = code;
		msg.obj = receiveMessage;
		IMApplication.getInstance().getReceiveMessageHandler().sendMessage(msg);
	}

	private static void receiveAddPhoneNumberFailed(int code, DefaultMessageBean receiveMessage) {
		Message msg = new Message();
		msg.what = WHAT_ADD_PHONE_NUMBER_FAILED;
		msg.arg1 = code;
		msg.obj = receiveMessage;
		IMApplication.getInstance().getReceiveMessageHandler().sendMessage(msg);
	}

	private static void receiveMatchPhone(int code, DefaultMessageBean receiveMessage) {
		Message msg = new Message();
		msg.what = WHAT_MATCH_PHONE;
		msg.arg1 = code;
		msg.obj = receiveMessage;
		IMApplication.getInstance().getReceiveMessageHandler().sendMessage(msg);
	}

	private static void receiveAddGroup(int code, DefaultMessageBean receiveMessage) {
		Message msg = new Message();
		msg.what = WHAT_GROUP_ADD_GROUP;
		msg.arg1 = code;
		msg.obj = receiveMessage;
		IMApplication.getInstance().getReceiveMessageHandler().sendMessage(msg);
	}

	private static void receiveAddMember(int code, DefaultMessageBean receiveMessage) {
		Message msg = new Message();
		msg.what = WHAT_GROUP_ADD_MEMBER;
		msg.arg1 = code;
		msg.obj = receiveMessage;
		IMApplication.getInstance().getReceiveMessageHandler().sendMessage(msg);
	}

	private static void receiveExitGroup(int code, DefaultMessageBean receiveMessage) {
		Message msg = new Message();
		msg.what = WHAT_GROUP_EXIT_GROUP;
		msg.arg1 = code;
		msg.obj = receiveMessage;
		IMApplication.getInstance().getReceiveMessageHandler().sendMessage(msg);
	}

	private static void receiveRemoveGroup(int code, DefaultMessageBean receiveMessage) {
		Message msg = new Message();
		msg.what = WHAT_GROUP_REMOVE_GROUP;
		msg.arg1 = code;
		msg.obj = receiveMessage;
		IMApplication.getInstance().getReceiveMessageHandler().sendMessage(msg);
	}

	private static void receiveModifyGroupName(int code, DefaultMessageBean receiveMessage) {
		Message msg = new Message();
		msg.what = WHAT_GROUP_MODIFY_NAME;
		msg.arg1 = code;
		msg.obj = receiveMessage;
		IMApplication.getInstance().getReceiveMessageHandler().sendMessage(msg);
	}

	private static void receiveGroupOperBack(int code, DefaultMessageBean receiveMessage) {
		Message msg = new Message();
		msg.what = WHAT_GROUP_OPER_BACK;
		msg.arg1 = code;
		msg.obj = receiveMessage;
		IMApplication.getInstance().getReceiveMessageHandler().sendMessage(msg);
	}

	/**
	 * These codes are the keys of the handleMessage switch, so each must stay unique. A code with
	 * no case there is ignored.
	 */
	private static final int WHAT_RECEIVE_SUCCESS = 1;
	private static final int WHAT_RECEIVE_FAILED = 2;
	private static final int WHAT_SEND_MESSAGE_SUCCESS = 3;
	private static final int WHAT_ADD_PHONE_NUMBER_SUCCESS = 4;
	private static final int WHAT_ADD_PHONE_NUMBER_FAILED = 5;
	private static final int WHAT_MATCH_PHONE = 6;
	private static final int WHAT_GROUP_ADD_GROUP = 7;
	private static final int WHAT_GROUP_ADD_MEMBER = 8;
	private static final int WHAT_GROUP_EXIT_GROUP = 9;
	private static final int WHAT_RECEIVE_ADD_FRIEND_SUCCESS = 10;
	private static final int WHAT_GROUP_OPER_BACK = 11;
	private static final int WHAT_GROUP_MODIFY_NAME = 12;
	private static final int WHAT_GROUP_REMOVE_GROUP = 13;

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates it, so
	 * that thread must have a Looper and decides where handleMessage runs.
	 */
	public static class ReceiveMessageHandler extends Handler {

		public ReceiveMessageHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			int code = msg.arg1;
			Object ob = msg.obj;
			switch (what) {
			// Listeners are told first, then the stored message's send state is marked successful.
			case WHAT_SEND_MESSAGE_SUCCESS:
				HeadBean sendMessageSuccessHb = (HeadBean) ob;
				SocketReceiveTools.getInstance(IMApplication.getInstance().getApplicationContext())
						.notifySendMessageSuccess(code, sendMessageSuccessHb);
				IMDatabaseManager.getInstance().updateMessageSendStateSuccess(sendMessageSuccessHb);
				break;
			case WHAT_RECEIVE_SUCCESS:
				DefaultMessageBean dmb = (DefaultMessageBean) ob;
				// The sender is looked up before the message is saved.
				FriendDatabaseBean fdb = IMDatabaseManager.getInstance()
						.searchFriendById(dmb.getmHeadBean().getmFromUserId());

				IMDatabaseManager.getInstance().saveMessage(dmb);
				SocketReceiveTools.getInstance(IMApplication.getInstance().getApplicationContext()).notifyReceiveSuccess(code,
						dmb);

				// For a known friend, nothing is shown when the sender is the open conversation,
				// and group messages also need the group's notify setting, keyed by the send-to
				// id. For an unknown sender the open-conversation check is skipped and the friend
				// passed is null. Both inner branches act the same whether or not the method is
				// ADD_FRIEND.
				if (fdb != null) {
					if (!TextUtils.equals(IMDatabaseManager.getInstance().getmCurrentTalkingId(),
							dmb.getmHeadBean().getmFromUserId())) {
						if (TextUtils.equals(dmb.getmHeadBean().getmMessageType(), HeadString.MessageType.MESSAGE_TYPE_GROUP)) {
							if (IMDatabaseManager.getInstance().getIsNotifyNewMsg(dmb.getmHeadBean().getmSendToUserId())) {
								RZNotificationManager.getInstance().notifyTo(dmb, fdb);
							}
						} else {
							RZNotificationManager.getInstance().notifyTo(dmb, fdb);
						}
					}
				} else {
					if (TextUtils.equals(dmb.getmHeadBean().getmMethod(), HeadString.HeadMethod.METHOD_ADD_FRIEND)) {
						if (TextUtils.equals(dmb.getmHeadBean().getmMessageType(), HeadString.MessageType.MESSAGE_TYPE_GROUP)) {
							if (IMDatabaseManager.getInstance().getIsNotifyNewMsg(dmb.getmHeadBean().getmSendToUserId())) {
								RZNotificationManager.getInstance().notifyTo(dmb, null);
							}
						} else {
							RZNotificationManager.getInstance().notifyTo(dmb, null);
						}
					} else {
						if (TextUtils.equals(dmb.getmHeadBean().getmMessageType(), HeadString.MessageType.MESSAGE_TYPE_GROUP)) {
							if (IMDatabaseManager.getInstance().getIsNotifyNewMsg(dmb.getmHeadBean().getmSendToUserId())) {
								RZNotificationManager.getInstance().notifyTo(dmb, null);
							}
						} else {
							RZNotificationManager.getInstance().notifyTo(dmb, null);
						}
					}
				}

				break;
			case WHAT_RECEIVE_FAILED:
				// hb is always null for failures posted by receiveMessage.
				HeadBean hb = (HeadBean) ob;
				SocketReceiveTools.getInstance(IMApplication.getInstance().getApplicationContext())
						.notifyReceiveListenerFailed(code, hb);
				break;
			case WHAT_ADD_PHONE_NUMBER_SUCCESS:
				DefaultMessageBean defaultSuccessMessageBean = (DefaultMessageBean) ob;
				SocketReceiveTools.getInstance(IMApplication.getInstance().getApplicationContext())
						.notifyReceiveAddPhoneNumberSuccess(code, defaultSuccessMessageBean);
				break;
			case WHAT_ADD_PHONE_NUMBER_FAILED:
				DefaultMessageBean defaultFailedMessageBean = (DefaultMessageBean) ob;
				SocketReceiveTools.getInstance(IMApplication.getInstance().getApplicationContext())
						.notifyReceiveAddPhoneNumberFailed(code, defaultFailedMessageBean);
				break;
			case WHAT_MATCH_PHONE:
				DefaultMessageBean matchContactMessageBean = (DefaultMessageBean) ob;
				SocketReceiveTools.getInstance(IMApplication.getInstance().getApplicationContext())
						.notifyMatchContact(code, matchContactMessageBean);
				break;
			case WHAT_GROUP_ADD_GROUP:// 当有人建群之后主动接收到的消息
				DefaultMessageBean addGroupMsg = (DefaultMessageBean) ob;

				// The refresh is asynchronous: an HTTP request, then a database insert on another
				// thread. Listeners notified just below may therefore still see the old list.
				getGroupListAll();

				SocketReceiveTools.getInstance(IMApplication.getInstance().getApplicationContext())
						.notifyAddGroupMessage(addGroupMsg);

				break;
			case WHAT_GROUP_ADD_MEMBER:// 被添加到群中 自动回调的消息
				DefaultMessageBean addMemberMsg = (DefaultMessageBean) ob;

				// The event is stored as a chat message before the group list is refreshed.
				IMDatabaseManager.getInstance().saveMessage(addMemberMsg);
				getGroupListAll();

				SocketReceiveTools.getInstance(IMApplication.getInstance().getApplicationContext())
						.notifyAddMemberMessage(addMemberMsg);

				break;
			case WHAT_GROUP_EXIT_GROUP: // 群成员退群后，后台通知群内其他成员
				DefaultMessageBean exitGroupMsg = (DefaultMessageBean) ob;

				IMDatabaseManager.getInstance().saveMessage(exitGroupMsg);

				// In group events the send-to id is the group and the from id is the member who
				// left.
				String groupId = exitGroupMsg.getmHeadBean().getmSendToUserId();
				String memberId = exitGroupMsg.getmHeadBean().getmFromUserId();

				IMDatabaseManager.getInstance().deleteGroupMember(groupId, memberId);

				SocketReceiveTools.getInstance(IMApplication.getInstance().getApplicationContext())
						.notifyExitGroupMessage(exitGroupMsg);

				break;
			case WHAT_RECEIVE_ADD_FRIEND_SUCCESS:
				DefaultMessageBean addFriendMsg = (DefaultMessageBean) ob;
				FriendDatabaseBean friendBean = IMDatabaseManager.getInstance()
						.searchFriendById(addFriendMsg.getmHeadBean().getmFromUserId());
				SocketReceiveTools.getInstance(IMApplication.getInstance().getApplicationContext())
						.notifyReceiveAddFriendMsg(code, addFriendMsg);
				RZNotificationManager.getInstance().notifyTo(addFriendMsg, friendBean);

				break;
			case WHAT_GROUP_OPER_BACK:// 群运营类消息服返回，特殊消息
				DefaultMessageBean operBackMsg = (DefaultMessageBean) ob;
				SocketReceiveTools.getInstance(IMApplication.getInstance().getApplicationContext())
						.notifyOperBackGroupMsg(operBackMsg);
				break;
			case WHAT_GROUP_MODIFY_NAME:// 修改群名称
				DefaultMessageBean modifyGroupNameMsg = (DefaultMessageBean) ob;

				String msgContent = modifyGroupNameMsg.getmSendMessage();

				// The content must contain the MODIFY_GROUP_NAME marker. The new name is all text
				// after its first occurrence, and the saved text has every occurrence removed.
				// With content "A" + marker + "Team", the name is "Team" and the saved text is
				// "ATeam".
				int start = msgContent.indexOf(DefaultMessageBean.MODIFY_GROUP_NAME);

				String newGroupName = msgContent.substring(start + DefaultMessageBean.MODIFY_GROUP_NAME.length());

				modifyGroupNameMsg.setmSendMessage(modifyGroupNameMsg.getmSendMessage().replace(DefaultMessageBean.MODIFY_GROUP_NAME, ""));
				IMDatabaseManager.getInstance().saveMessage(modifyGroupNameMsg);

				IMDatabaseManager.getInstance().updateGroupName(modifyGroupNameMsg.getmHeadBean().getmSendToUserId(),
						newGroupName);

				SocketReceiveTools.getInstance(IMApplication.getInstance().getApplicationContext())
						.notifyModifyGroupNameMsg(modifyGroupNameMsg);

				break;
			case WHAT_GROUP_REMOVE_GROUP:// 删除群组
				DefaultMessageBean removeGroupMsg = (DefaultMessageBean) ob;

				// 先删除群相关的所有信息，然后删除群组
				IMDatabaseManager.getInstance().deleteUserAllMessage(removeGroupMsg.getmHeadBean().getmSendToUserId(), true);
				IMDatabaseManager.getInstance().deleteGroupFromGroupList(removeGroupMsg.getmHeadBean().getmSendToUserId());

				SocketReceiveTools.getInstance(IMApplication.getInstance().getApplicationContext())
						.notifyRemoveGroupMsg(removeGroupMsg);

				break;

			}

		}

	}

	/**
	 * Sends the login flag under PARAMS_LOGIN; this file only ever passes true.
	 */
	private static void sendBroadCastAccountChanged(boolean isLoginIn) {
		Intent intent = new Intent();
		intent.setAction(SocketProfile.ACTION_BROAD_CAST_SOCKET_LOGIN);
		intent.putExtra(SocketProfile.PARAMS_LOGIN, isLoginIn);
		IMApplication.getInstance().getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Runs on the reader thread. The exit flag is set before anything else, then outgoing sending
	 * stops, and only then is the logout broadcast.
	 */
	private static void sendBroadCastLoginOut() {
		MySocketBase.getInstance().setmIsExit(true);// 账号在别处登录，服务器关闭连接后不再重连
		SendOutMessageService.stopService(IMApplication.getInstance().getApplicationContext());
		Intent intent = new Intent();
		intent.setAction(SocketProfile.ACTION_BROAD_CAST_LOGIN_OUT);
		IMApplication.getInstance().getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * 从服务器获取全部群列表并存入本地数据库
	 */
	public static void getGroupListAll() {
		// Result callbacks arrive through the application's handler. onError does nothing, so a
		// failed request leaves the local group list unchanged.
		HttpLoader.getInstance().submit(new HttpRunnable<GroupMemberItemBean>(
				IMApplication.getInstance().getHandler(), new GetAllGroupListInfo()) {

			@Override
			protected void onSucceed(BasicInfo info) {
				GetAllGroupListInfo allGroupListInfo = (GetAllGroupListInfo) info;

				MyLog.e("结果 = ", allGroupListInfo.mGroupList.toString());

				// 存入数据库
				updateLocalGroupList(allGroupListInfo);

			}

			@Override
			protected void onError(BasicInfo info) {

			}

		});

	}

	/**
	 * Each call starts a new thread for the database insert, so the caller returns before the data
	 * is stored, and overlapping refreshes can insert at the same time.
	 */
	public static void updateLocalGroupList(final GetAllGroupListInfo allGroupListInfo) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				IMDatabaseManager.getInstance().insertGroupListInFirst(allGroupListInfo.mGroupList);

			}
		});

		t.start();
	}

}
