/*
 * Builds outgoing protocol messages and hands them to SendOutMessageService. Each send method gets
 * a HeadBean for its message kind from a HeadBean factory, wraps it with any text or file path in
 * a DefaultMessageBean, and queues it. Chat sends also update and save the message in
 * IMDatabaseManager around the queueing. Replies to received messages and to group operations go
 * through addShortMessage instead of addMessage. login clears MySocketBase's exit flag, queues the
 * login header and makes sure one heartbeat thread runs. Several group methods return the header's
 * uuid to the caller.
 */
package com.torvano.im.socket;

import android.content.Context;
import android.text.TextUtils;

import com.torvano.im.IMApplication;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.http.bean.DefaultMessageBean;
import com.torvano.im.profile.Profile;

import java.util.List;

/**
 * 用来管理发送HeadBean 类的 方法
 */
public class SendOutMessageManager {

	/**
	 * The one heartbeat thread; startHeartBeat replaces it only once it has terminated.
	 */
	private Thread mHeartBeat;

	/**
	 * The context is not used; getInstance passes the application context.
	 */
	public SendOutMessageManager(Context context) {

	}

	private static SendOutMessageManager mSendOutMessageManager;

	/**
	 * Created lazily, with a second null check under the class lock so concurrent first calls
	 * build only one instance.
	 */
	public static SendOutMessageManager getInstance() {
		if (mSendOutMessageManager == null) {
			synchronized (SendOutMessageManager.class) {
				if (mSendOutMessageManager == null) {
					mSendOutMessageManager = new SendOutMessageManager(IMApplication.getInstance().getApplicationContext());
				}
			}
		}
		return mSendOutMessageManager;
	}

	/**
	 * 获取好友离线消息 以及 未读消息等
	 */
	public void getOfflineMessage() {
		HeadBean hb = HeadBean.getTakeOfflineMessageHeadBean();
		
		DefaultMessageBean dmb = new DefaultMessageBean();
		dmb.setmHeadBean(hb);
		// The add-friend data list in SocketReceiveTools is cleared before the offline request is
		// queued.
		SocketReceiveTools.getInstance(IMApplication.getInstance().getApplicationContext()).clearAddFriendDataList();
		SendOutMessageService.addMessage(IMApplication.getInstance().getApplicationContext(), dmb);
	}

	/**
	 * 发送文本信息
	 * 
	 * @param isGroup
	 *            是否为群组发送
	 * @param sendMessage
	 *            发送的文本内容
	 * @param toUserId
	 *            发送到某个用户的ID
	 */
	public void sendTextMessage(Context context, boolean isGroup, String sendMessage, String toUserId, OnSendMessageListener listener) {

		HeadBean hb;
		// isGroup picks the group or friend text header for the same target id.
		if (isGroup) {
			hb = HeadBean.getGroupTextHeadBean(toUserId);// 群文本
		} else {
			hb = HeadBean.getTextHeadBean(toUserId);// 好友文本
		}

		DefaultMessageBean rsm = new DefaultMessageBean();
		// The send time is the current epoch milliseconds as a decimal string. It is also the key
		// passed to the database update below.
		rsm.setmSendTime(System.currentTimeMillis() + "");
		rsm.setmSendState(HeadString.MessageSendState.MESSAGE_SEND_STATE_ING);
		// This runs before the group id is rewritten, so the database sees the header's unmodified
		// target id.
		IMDatabaseManager.getInstance().updateMessageSendStateAndState(hb, rsm.getmSendTime());
		if (isGroup) {// 改成群组的格式
			// Removes each occurrence of LOCAL_GROUP_ID_BASE from the target id, so an id made of
			// that base followed by 42 is sent as 42.
			String groupId = hb.getmSendToUserId().replace(HeadBean.LOCAL_GROUP_ID_BASE, "");
			hb.setmSendToUserId(groupId);
		}
			rsm.setmHeadBean(hb);
			rsm.setmSendMessage(sendMessage);
		
		// Success here only means queueing did not throw; the listener hears nothing about
		// delivery.
		try {
			SendOutMessageService.addMessage(context, rsm);
			listener.onSendSuccess(rsm);
		} catch (Exception e) {
			listener.onSendFailed(rsm);
		}
		// 把发出的文本信息保存到最近会话的数据库中
		IMDatabaseManager.getInstance().saveMessage(rsm);

	}

	/**
	 * 发送图片消息
	 * 
	 * @param isGroup
	 *            是否为群组发送
	 * @param imagePath
	 *            图片路径
	 * @param toUserId
	 *            发送给某个用户的ID
	 */
	public void sendImageMessage(Context context, boolean isGroup, String imagePath, String toUserId, OnSendMessageListener listener) {
		HeadBean hb;
		if (isGroup) {
			// Same flow as sendTextMessage, with the image path in place of text.
			hb = HeadBean.getGroupImageHeadBean(toUserId);// 群图片
		} else {
			hb = HeadBean.getImageHeadBean(toUserId);// 好友图片

		}

		DefaultMessageBean rsm = new DefaultMessageBean();
		rsm.setmSendTime(System.currentTimeMillis() + "");
		rsm.setmSendState(HeadString.MessageSendState.MESSAGE_SEND_STATE_ING);
		IMDatabaseManager.getInstance().updateMessageSendStateAndState(hb, rsm.getmSendTime());
		if (isGroup) {
			// 如果是群组传送 改变群组的id
			String groupId = hb.getmSendToUserId().replace(HeadBean.LOCAL_GROUP_ID_BASE, "");
			hb.setmSendToUserId(groupId);
		}
		rsm.setmHeadBean(hb);
		// The path is stored, not the image bytes.
		rsm.setmImagePath(imagePath);
		try {
			SendOutMessageService.addMessage(context, rsm);
			listener.onSendSuccess(rsm);
		} catch (Exception e) {
			// The message is saved to the database after this, whether queueing succeeded or
			// failed.
			listener.onSendFailed(rsm);
		}

		IMDatabaseManager.getInstance().saveMessage(rsm);
	}

	/**
	 * Same flow as sendImageMessage, using the record headers.
	 */
	public void sendRecordMessage(Context context, boolean isGroup, String recordPath, String toUserId, OnSendMessageListener listener) {
		HeadBean hb;
		if (isGroup) {
			hb = HeadBean.getGroupRecordHeadBean(toUserId);// 群音频
		} else {
			hb = HeadBean.getRecordHeadBean(toUserId);// 好友音频

		}

		DefaultMessageBean rsm = new DefaultMessageBean();
		rsm.setmSendTime(System.currentTimeMillis() + "");
		rsm.setmSendState(HeadString.MessageSendState.MESSAGE_SEND_STATE_ING);// 正在发送
		IMDatabaseManager.getInstance().updateMessageSendStateAndState(hb, rsm.getmSendTime());
		if (isGroup) {
			// 如果是群组传送 改变群组的id
			String groupId = hb.getmSendToUserId().replace(HeadBean.LOCAL_GROUP_ID_BASE, "");
			hb.setmSendToUserId(groupId);
		}
		rsm.setmHeadBean(hb);
		// The recording path goes into the image path field, so records and images share that
		// field.
		rsm.setmImagePath(recordPath);
		try {
			SendOutMessageService.addMessage(context, rsm);
			listener.onSendSuccess(rsm);
		} catch (Exception e) {
			listener.onSendFailed(rsm);
		}

		IMDatabaseManager.getInstance().saveMessage(rsm);
	}

	/**
	 * 接收到发送回去 反馈给服务器端
	 * 
	 * @param context
	 * @param receiveMessage
	 */
	public void sendReceBack(Context context, DefaultMessageBean receiveMessage) {
		// A null message sends nothing.
		if (receiveMessage != null) {
			HeadBean hb = receiveMessage.getmHeadBean();// 上一条消息的HeadBean
			HeadBean sendOutHeadBean = new HeadBean();
			sendOutHeadBean.setmMessageType(hb.getmMessageType());
			// Among friend-type messages, only the add-confirm method gets a reply, sent as
			// METHOD_ADD_BACK. All other friend methods return without sending. Every other
			// message type gets METHOD_RECE_BACK.
			if (TextUtils.equals(hb.getmMessageType(), HeadString.MessageType.MESSAGE_TYPE_FRIEND)) {// 添加好友要传addBack
				if (TextUtils.equals(hb.getmMethod(), HeadString.HeadMethod.METHOD_ADD_SURE)) {// 如果是添加好友时确认消息，设置addBack
					sendOutHeadBean.setmMethod(HeadString.HeadMethod.METHOD_ADD_BACK);
				} else {
					return; // 好友中的其他消息不要发ReceBack消息
				}

			} else {
				sendOutHeadBean.setmMethod(HeadString.HeadMethod.METHOD_RECE_BACK);
			}
			sendOutHeadBean.setmDataType(hb.getmDataType());
			sendOutHeadBean.setmFromUserId(Profile.getUID());
			// The reply has an empty target and echoes the original uuid, data type and message
			// type from our own user id.
			sendOutHeadBean.setmSendToUserId("");
			sendOutHeadBean.setmUuid(hb.getmUuid());

			DefaultMessageBean dmb = new DefaultMessageBean();
			dmb.setmHeadBean(sendOutHeadBean);

			// Replies use the short-message queue, not the one used by chat sends.
			SendOutMessageService.addShortMessage(context, dmb);
		}
	}

	/**
	 * 群组的所有操作，返回给服务器端
	 * 
	 * @param context
	 * @param msg
	 */
	public void sendGroupOperBack(Context context, DefaultMessageBean msg) {
		// Builds the same reply shape as sendReceBack, but always uses METHOD_OPERATE_BACK and
		// applies to any message type.
		if (msg != null) {
			HeadBean hb = msg.getmHeadBean();// 上一条消息的HeadBean
			HeadBean sendOutHeadBean = new HeadBean();
			sendOutHeadBean.setmMessageType(hb.getmMessageType());
			sendOutHeadBean.setmMethod(HeadString.HeadMethod.METHOD_OPERATE_BACK);// 群操作
			sendOutHeadBean.setmDataType(hb.getmDataType());
			sendOutHeadBean.setmFromUserId(Profile.getUID());
			sendOutHeadBean.setmSendToUserId("");
			sendOutHeadBean.setmUuid(hb.getmUuid());

			DefaultMessageBean dmb = new DefaultMessageBean();
			dmb.setmHeadBean(sendOutHeadBean);

			SendOutMessageService.addShortMessage(context, dmb);
		}
	}

	/**
	 * 发送登录消息第一步骤
	 * 
	 */
	public void login() {
		// Clearing the exit flag lets getSocket and reConnect connect again after clearSocket.
		// reConnect calls login after each reconnect, so this also runs startHeartBeat each time.
		MySocketBase.getInstance().setmIsExit(false);
		HeadBean hb = HeadBean.getLoginHeadBean(Profile.getUID());// 发送登录消息

		DefaultMessageBean dmb = new DefaultMessageBean();
		dmb.setmHeadBean(hb);
		SendOutMessageService.addMessage(IMApplication.getInstance().getApplicationContext(), dmb);
		startHeartBeat(IMApplication.getInstance().getApplicationContext());
	}

	/**
	 * 发送添加好友
	 * 
	 * @param friendId
	 *            对方好友id
	 * @param confirmation
	 *            好友请求加为好友，身份确认信息
	 */
	public void addFriend(String friendId, String confirmation) {
		// The confirmation text is sent as the message body.
		HeadBean hb = HeadBean.getAddFriendHeadBean(friendId);

		DefaultMessageBean dmb = new DefaultMessageBean();
		dmb.setmHeadBean(hb);
		dmb.setmSendMessage(confirmation);
		SendOutMessageService.addMessage(IMApplication.getInstance().getApplicationContext(), dmb);
	}

	/**
	 * 发送确定添加好友
	 * 
	 * @param friendId
	 */
	public void addFriendSure(String friendId) {
		// Accepts a friend request from friendId.
		HeadBean hb = HeadBean.getAddFriendSureHeadBean(friendId);

		DefaultMessageBean dmb = new DefaultMessageBean();
		dmb.setmHeadBean(hb);
		SendOutMessageService.addMessage(IMApplication.getInstance().getApplicationContext(), dmb);
	}

	/**
	 * 发送取消添加好友
	 * 
	 * @param friendId
	 */
	public void addFriendCancel(String friendId) {

		// Declines a friend request from friendId.
		HeadBean hb = HeadBean.getAddFriendCancelHeadBean(friendId);

		DefaultMessageBean dmb = new DefaultMessageBean();
		dmb.setmHeadBean(hb);
		SendOutMessageService.addMessage(IMApplication.getInstance().getApplicationContext(), dmb);
	}

	/**
	 * 通过手机查找好友
	 */
	public void addPhoneNumber(String phoneNumber) {
		// The phone number is the body; the header has no target id.
		HeadBean hb = HeadBean.getAddPhoneHeadBean();

		DefaultMessageBean dmb = new DefaultMessageBean();
		dmb.setmHeadBean(hb);
		dmb.setmSendMessage(phoneNumber);
		SendOutMessageService.addMessage(IMApplication.getInstance().getApplicationContext(), dmb);
	}

	/**
	 * 通过手机查找好友后的返回（服务器端请求后的）
	 */
	public void sendMatchPhoneBackMessage(HeadBean matchPhoneHeadBean) {
		// The reply header is derived from the server's match-phone header.
		HeadBean hb = HeadBean.getMatchBackHeadBean(matchPhoneHeadBean);

		DefaultMessageBean dmb = new DefaultMessageBean();
		dmb.setmHeadBean(hb);

		SendOutMessageService.addMessage(IMApplication.getInstance().getApplicationContext(), dmb);
	}

	/**
	 * 发送群组创建消息消息
	 * 
	 * @param groupId
	 *            群组id
	 */
	public void sendCreateGroupMessage(String groupId) {
		// Only the group id is sent; there is no body.
		HeadBean hb = HeadBean.getAddGroupHeadBean(groupId);

		DefaultMessageBean dmb = new DefaultMessageBean();
		dmb.setmHeadBean(hb);
		SendOutMessageService.addMessage(IMApplication.getInstance().getApplicationContext(), dmb);
	}

	/**
	 * 发送添加群成员消息消息
	 * 
	 * @param groupId
	 *            群组id
	 * @param memberIds
	 *            新增的群成员
	 */
	public String sendAddGroupMemberMessage(String groupId, List<String> memberIds) {
		HeadBean hb = HeadBean.getAddGroupMemberHeadBean(groupId);
		// Joins ids with commas, so [a, b, c] becomes "a,b,c". An empty list gives an empty body.
		// The break fires only on the last element, where the loop ends anyway.
		StringBuffer sb = new StringBuffer();
		int listSize = memberIds.size();
		for (int i = 0; i < listSize; i++) {
			sb.append(memberIds.get(i));
			if (i != listSize - 1) {
				sb.append(",");
			} else {
				break;
			}
		}

		DefaultMessageBean dmb = new DefaultMessageBean();
		dmb.setmHeadBean(hb);
		dmb.setmSendMessage(sb.toString());
		SendOutMessageService.addMessage(IMApplication.getInstance().getApplicationContext(), dmb);

		// Returns the uuid of the queued header.
		return hb.getmUuid();
	}

	/**
	 * 发送退出群组消息
	 * 
	 * @param groupId
	 *            群组id
	 */
	public void sendExitGroupMessage(String groupId) {
		// Only the group id is sent; there is no body.
		HeadBean hb = HeadBean.getExitGroupHeadBean(groupId);

		DefaultMessageBean dmb = new DefaultMessageBean();
		dmb.setmHeadBean(hb);
		SendOutMessageService.addMessage(IMApplication.getInstance().getApplicationContext(), dmb);
	}

	/**
	 * 发送移除群成员消息
	 * 
	 * @param groupId
	 *            群组id
	 * @param removeFriendId
	 *            移除人的号码 只能单人移除
	 */
	public String sendRemoveGroupMemberMessage(String groupId, String removeFriendId) {
		HeadBean hb = HeadBean.getRemoveGroupMemberHeadBean(groupId);

		DefaultMessageBean dmb = new DefaultMessageBean();
		dmb.setmHeadBean(hb);
		// The body holds one member id.
		dmb.setmSendMessage(removeFriendId);
		SendOutMessageService.addMessage(IMApplication.getInstance().getApplicationContext(), dmb);
		return hb.getmUuid();
	}

	/**
	 * 发送修改群组名字消息
	 * 
	 * @param groupId
	 *            群组id
	 * @param newGroupName
	 *            新的群组名字
	 */
	public String sendModifyGroupNameMessage(String groupId, String newGroupName) {
		HeadBean hb = HeadBean.getModifyGroupNameHeadBean(groupId);

		DefaultMessageBean dmb = new DefaultMessageBean();
		dmb.setmHeadBean(hb);
		dmb.setmSendMessage(newGroupName);
		SendOutMessageService.addMessage(IMApplication.getInstance().getApplicationContext(), dmb);
		// The local group name changes right after queueing, without waiting for a server reply.
		IMDatabaseManager.getInstance().updateGroupName(groupId, newGroupName);
		return hb.getmUuid();
	}

	/**
	 * Queues a new HeartBeatBean, then sleeps HeadString.TIME_HEART milliseconds, in an endless
	 * loop. An interrupt is printed and the loop continues.
	 */
	class HeartBeatRunnable implements Runnable {

		private Context context;

		public HeartBeatRunnable(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			while (true) {
				HeartBeatBean hbb = new HeartBeatBean();
				SendOutMessageService.addHeartbeatMessage(context, hbb);
				try {
					Thread.sleep(HeadString.TIME_HEART);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * A Thread cannot be started twice, so a terminated thread is replaced with a new one. A
	 * created but unstarted thread is not alive, so the first call starts it. Calls while it runs
	 * do nothing.
	 */
	public void startHeartBeat(Context context) {
		if (mHeartBeat == null) {
			mHeartBeat = new Thread(new HeartBeatRunnable(context));
		}
		// The context is used only when a new thread is created; calls while one exists ignore it.
		if (mHeartBeat.getState() == Thread.State.TERMINATED) {
			mHeartBeat = new Thread(new HeartBeatRunnable(context));// 结束的线程不能再次start
			mHeartBeat.start();
		} else {
			if (!mHeartBeat.isAlive()) {
				mHeartBeat.start();
			}
		}
	}

	/**
	 * onSendSuccess means the message was queued without an exception; onSendFailed means queueing
	 * threw.
	 */
	public interface OnSendMessageListener {
		public void onSendSuccess(DefaultMessageBean message);

		public void onSendFailed(DefaultMessageBean message);
	}

}
