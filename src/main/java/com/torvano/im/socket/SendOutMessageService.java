/*
 * Queues outgoing socket messages from any caller and writes them from one background thread. The
 * static helpers wrap a heartbeat or message in an Intent and start the service. onStartCommand
 * unpacks it by action and appends it, under mLock, to one of three lists. The worker thread,
 * started in onCreate and replaced when needed, takes one payload at a time: heartbeats first,
 * then short messages, then ordinary ones. It sleeps for SocketProfile.TIME_SEND_MESSAGE_DESTANCE
 * when all lists are empty. Each payload is written to the shared MySocketBase socket in chunks,
 * with a reconnect first when the socket is absent or unconnected and the exit flag is not set.
 */
package com.torvano.im.socket;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.torvano.im.http.bean.DefaultMessageBean;
import com.torvano.im.profile.SocketProfile;
import com.torvano.im.utils.MyLog;
import com.torvano.im.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SendOutMessageService extends Service
{
	// 普通通讯
	private final static String ADD_MESSAGE = "add_message";
	/**
	 * Bundle key shared by ordinary and short messages; only the action string decides which queue
	 * receives the bean.
	 */
	private final static String DATA_DEFAULT_MESSAGE = "data_default_message";

	// 短通讯
	private final static String ADD_SHORT_MESSAGE = "add_short_message";

	private final static String ADD_HEARTBEAT = "add_heartbeat";
	private final static String DATA_HEARTBEAT = "data_heartbeat";

	// 停止通讯
	private final static String STOP = "stop";

	/**
	 * The single worker that drains the queues; a finished Thread cannot be started again, so a
	 * new one replaces it.
	 */
	private Thread mSendMessageThread;

	/**
	 * Fetched again from the current socket before each payload, so after a reconnect the writes
	 * go to the new stream.
	 */
	private OutputStream mOutPutStream;

	// 普通的通讯消息队列
	private ArrayList<DefaultMessageBean> mSendOutMessageList = new ArrayList<DefaultMessageBean>();

	// 短通讯的消息队列
	private ArrayList<DefaultMessageBean> mSendOutShortMessageList = new ArrayList<DefaultMessageBean>();

	// 心跳消息队列
	private ArrayList<HeartBeatBean> mHeartBeatMessageList = new ArrayList<HeartBeatBean>();

	/**
	 * Guards all three queues and the decision to start a worker; the worker holds it only while
	 * taking one payload, never while writing.
	 */
	private Object mLock = new Object();

	/** 发送数据锁 */
	private Lock mSendLock = new ReentrantLock();

	/** 是否发送数据 */
	private boolean isSend = true;
	/**
	 * False from just before a worker starts until its loop ends; startSendBytesThreadIfNeed reads
	 * it to decide whether to replace the thread.
	 */
	private boolean mIsSendOver = true;

	/**
	 * Each add helper puts the bean in a Bundle under key "bundle" and delivers it with
	 * startService, so the first call creates the service and onCreate starts the worker.
	 */
	public static void addHeartbeatMessage(Context context, HeartBeatBean hbb)
	{
		Intent intent = new Intent(ADD_HEARTBEAT);
		intent.setClass(context, SendOutMessageService.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable(DATA_HEARTBEAT, hbb);
		intent.putExtra("bundle", bundle);
		context.startService(intent);
	}

	public static void addMessage(Context context, DefaultMessageBean dmb)
	{
		Intent intent = new Intent(ADD_MESSAGE);
		intent.setClass(context, SendOutMessageService.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable(DATA_DEFAULT_MESSAGE, dmb);
		intent.putExtra("bundle", bundle);
		context.startService(intent);
	}

	public static void addShortMessage(Context context, DefaultMessageBean dmb)
	{
		Intent intent = new Intent(ADD_SHORT_MESSAGE);
		intent.setClass(context, SendOutMessageService.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable(DATA_DEFAULT_MESSAGE, dmb);
		intent.putExtra("bundle", bundle);
		context.startService(intent);
	}

	public static void stopService(Context context)
	{
		Intent intent = new Intent(STOP);
		intent.setClass(context, SendOutMessageService.class);
		context.startService(intent);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		startSendBytes();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent == null)
		{
			// Redelivery after the system restarts the service can pass a null intent; nothing is
			// queued then.
			return super.onStartCommand(intent, flags, startId);
		}

		String action = intent.getAction();

		if (!TextUtils.isEmpty(action))
		{
			// Runs for every non-empty action, STOP included, before the action is dispatched.
			Utils.KeepWifiOn();

			if (TextUtils.equals(action, ADD_HEARTBEAT))
			{
				Bundle bundle = intent.getBundleExtra("bundle");
				if (bundle != null)
				{
					HeartBeatBean hbb = bundle.getParcelable(DATA_HEARTBEAT);
					// Heartbeats with an empty from-field are dropped and never queued.
					if (!TextUtils.isEmpty(hbb.getmFromMessage()))
					{
						// 放入缓冲区
						addSendHeartBeatMessage(hbb);
					}
				}
			}
			else if (TextUtils.equals(action, ADD_MESSAGE))
			{
				Bundle bundle = intent.getBundleExtra("bundle");
				if (bundle != null)
				{
					DefaultMessageBean dmb = bundle.getParcelable(DATA_DEFAULT_MESSAGE);
					addSendOutMessage(dmb);
				}
			}
			else if (TextUtils.equals(action, ADD_SHORT_MESSAGE))
			{
				Bundle bundle = intent.getBundleExtra("bundle");
				if (bundle != null)
				{
					DefaultMessageBean dmb = bundle.getParcelable(DATA_DEFAULT_MESSAGE);
					addSendOutShortMessage(dmb);
				}
			}
			else if (TextUtils.equals(action, STOP))
			{
				stopSendMessage();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/** 添加要发送的消息 */
	private void addSendHeartBeatMessage(HeartBeatBean hbb)
	{
		if(hbb != null)
		{
			synchronized (mLock)
			{
				mHeartBeatMessageList.add(hbb);
				// Caps the heartbeat backlog: with five queued, a sixth add clears the list and
				// leaves only the newest one.
				if(mHeartBeatMessageList.size() > 5)
				{
					mHeartBeatMessageList.clear();
					mHeartBeatMessageList.add(hbb);
				}
				startSendBytesThreadIfNeed();
			}
		}
	}

	/** 添加要发送的消息 */
	private void addSendOutShortMessage(DefaultMessageBean dmb)
	{
		if (dmb != null)
		{
			synchronized (mLock)
			{
				mSendOutShortMessageList.add(dmb);
				startSendBytesThreadIfNeed();
			}
		}
	}

	/** 添加要发送的消息 */
	private void addSendOutMessage(DefaultMessageBean dmb)
	{
		if (dmb != null)
		{
			synchronized (mLock)
			{
				mSendOutMessageList.add(dmb);
				startSendBytesThreadIfNeed();
			}
		}
	}

	/**
	 * Callers hold mLock. The last branch replaces the thread once its worker has left the send
	 * loop; startSendBytes clears mIsSendOver before the new worker starts.
	 */
	private void startSendBytesThreadIfNeed()
	{
		if (mSendMessageThread == null)
		{
			startSendBytes();
		}
		else if (mSendMessageThread != null
			&& mSendMessageThread.getState() == Thread.State.TERMINATED)
		{
			try
			{
				startSendBytes();// 结束的线程不能再次start，换一个新线程
			} catch (IllegalThreadStateException e)
			{
				MyLog.e("error", e.toString());
			}
		}
		else if (mSendMessageThread != null
			&& !mSendMessageThread.isAlive())
		{
			// A thread that exists but is neither alive nor terminated is still in NEW state and
			// can be started where it is.
			mSendMessageThread.start();
		}
		else if (mSendMessageThread != null
			&& mIsSendOver)
		{
			mSendMessageThread = null;
			startSendBytes();
		}
	}

	/** 启动发送数据的子线程 */
	private void startSendBytes()
	{
		// The loop runs only while isSend is true; nothing sets it back to true after
		// stopSendMessage, so any worker started later leaves its loop at once.
		mSendMessageThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				byte[] sendOutBytes = null;
				mIsSendOver = false;
				while (isSend)
				{
					synchronized (mLock)
					{
						// Only taking the payload is synchronized; the network write happens
						// outside mLock, so callers can keep queuing during a slow send.
						sendOutBytes = getSendToServiceMessage();
					}
					if (sendOutBytes != null)
					{
						sendBytesToService(sendOutBytes);
					}
					else
					{
						try
						{
							// Idle poll interval used while all three queues are empty.
							Thread.sleep(SocketProfile.TIME_SEND_MESSAGE_DESTANCE);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}

				mIsSendOver = true;
			}
		});

		mIsSendOver = false;// 在线程开始前置位，否则紧接着加入的消息会再启动一个线程
		if (mSendMessageThread != null)
		{
			if (!mSendMessageThread.isAlive())
				mSendMessageThread.start();
		}
	}

	/** 停止发送数据 */
	private void stopSendMessage()
	{
		synchronized (mLock)
		{
			// The worker sees this at its next loop check and exits after any write in progress.
			isSend = false;
			// Only the ordinary queue is cleared here; queued heartbeats and short messages stay
			// in their lists.
			mSendOutMessageList.clear();
			stopSelf();
		}
	}

	/** 暂停发送数据 */
	private void pauseSendMessage()
	{
		isSend = false;
	}

	/** 获取要发送的消息 */
	private byte[] getSendToServiceMessage()
	{
		byte[] result = null;

		if (mHeartBeatMessageList.size() < 1
			&& mSendOutShortMessageList.size() < 1
			&& mSendOutMessageList.size() < 1)
		{
			// A null result makes the worker sleep instead of sending.
			return result;
		}

		DefaultMessageBean rsm;
		// Fixed priority, one payload per call, first-in first-out within each list: while
		// heartbeats are queued, no short or ordinary message is taken.
		if (mHeartBeatMessageList.size() > 0)
		{
			MyLog.e("发送的心跳消息", mHeartBeatMessageList.get(0).toString());
			HeartBeatBean hbb = HeartBeatBean.copyFromHeartBeatBean(mHeartBeatMessageList.get(0));
			mHeartBeatMessageList.remove(0);
			result = hbb.getBytes();
		}
		else if(mSendOutShortMessageList.size() > 0)
		{
			MyLog.e("发送的短消息", mSendOutShortMessageList
				.get(0).getmHeadBean().toString());
			rsm = DefaultMessageBean.copyFromDefaultMessageBean(mSendOutShortMessageList.get(0));
			mSendOutShortMessageList.remove(0);
			result = rsm.getBytes();
		}
		else if(mSendOutMessageList.size() > 0)
		{
			MyLog.e("发送的普通消息", mSendOutMessageList.get(0)
				.getmHeadBean().toString());
			rsm = DefaultMessageBean.copyFromDefaultMessageBean(mSendOutMessageList.get(0));
			mSendOutMessageList.remove(0);
			result = rsm.getBytes();
		}

		return result;
	}

	/** 默认发送数据到服务器 */
	private void sendBytesToService(byte[] dataBytes)
	{
		// After a requested reconnect the message goes out on the new socket. With no socket (the
		// exit flag is set) it is discarded.
		Socket socket = MySocketBase.getInstance().getSocket();
		if (socket == null)
		{
			if (!MySocketBase.getInstance().ismIsExit())
			{
				MySocketBase.getInstance().reConnect();
			}
		}
		else
		{
			if (!socket.isConnected()
				&& !MySocketBase.getInstance().ismIsExit())
			{
				MySocketBase.getInstance().reConnect();
			}
		}
		// Read again because reConnect above may have replaced the socket.
		socket = MySocketBase.getInstance().getSocket();

		if (socket != null)
		{
			try
			{
				mOutPutStream = socket.getOutputStream();
			} catch (IOException e)
			{
				e.printStackTrace();
				// The payload is dropped, not requeued, when no stream can be obtained.
				return;
			}

			// 缓冲区
			final int BUFF_LENGTH = 1024;
			// 当前读取的位置
			int readed = 0;
			byte[] thisRead = null;
			// 总的字节长度
			int total = dataBytes.length;
			int bufferLength;

			// 发送锁
			mSendLock.lock();
			// Example: a 2500-byte payload goes out as chunks of 1024, 1024 and 452 bytes.
			while (readed < total)
			{
				// 要发送的有效字节长度
				if ((bufferLength = total - readed) < BUFF_LENGTH)
				{
					bufferLength = total - readed;
				}
				else
				{
					bufferLength = BUFF_LENGTH;
				}

				thisRead = new byte[bufferLength];
				System.arraycopy(dataBytes, readed, thisRead, 0, bufferLength);

				try
				{
					mOutPutStream.write(thisRead);
				} catch (Exception e)
				{
					// 如果捕获异常，重新连接Socket
					e.printStackTrace();
					MyLog.e("发送失败", "" + e.toString());
					// The rest of this payload is not sent; the next payload uses whatever socket
					// the reconnect produced.
					MySocketBase.getInstance().reConnect();
					break;// 流已断开，不再往旧的流写剩下的部分
				}
				readed += bufferLength;
			}
			mSendLock.unlock();
			MyLog.e("发送成功 = ", "发送大小 == " + dataBytes.length);
		}
	}

}
