/*
 * Keeps the app's local chat store in step with incoming messages and with friend and group lists
 * fetched from the server, and tells registered listeners when those lists change. The class is a
 * lazily built singleton whose public methods delegate storage to the IMDatabaseDB singleton.
 * Group chats are keyed in storage by the id from HeadBean.getLocalGroupIdFromGroupId, while
 * one-to-one chats use the raw user id. Most writes take the IMDatabaseManager class lock. The
 * normal and grid friend lists from the server are held until both have arrived, then merged with
 * cached unread counts and written back as one table.
 */
package com.torvano.im.database;

import android.content.Intent;
import android.text.TextUtils;

import com.torvano.im.IMApplication;
import com.torvano.im.data.GroupItemDatabaseBean;
import com.torvano.im.http.bean.DefaultMessageBean;
import com.torvano.im.http.bean.GroupMemberItemBean;
import com.torvano.im.http.bean.NormalFriendBean;
import com.torvano.im.profile.Profile;
import com.torvano.im.socket.HeadBean;
import com.torvano.im.socket.HeadString;
import com.torvano.im.utils.MyLog;
import com.torvano.im.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class IMDatabaseManager {

	// 获取好友分类的常量
	public static final int FRIEND_TYPE_HEAD = 0;
	/**
	 * Friend category codes passed to FriendDatabaseBean.createFriendDatabaseBean and to
	 * deleteFriendList, which decides from them whether the friend table is wiped before an
	 * insert.
	 */
	public static final int FRIEND_TYPE_NORMAL = 1;
	public static final int FRIEND_TYPE_GRID = 2;
	public static final int PAGE_SIZE_DEFAULT = 20;
	/**
	 * Read flags for stored messages: 0 is unread, 1 is read.
	 */
	public static final int MESSAGE_IS_NO_READ = 0;
	public static final int MESSAGE_IS_READED = 1;

	/**
	 * Send-state codes; refreshMessageSendState compares a stored state against
	 * MESSAGE_IS_SENDDING to find messages still in flight.
	 */
	public static final int MESSAGE_IS_SENDDING = 0;
	public static final int MESSAGE_IS_SEND_OVER = 1;
	public static final int MESSAGE_IS_SEND_SUCCESS = 1;
	public static final int MESSAGE_IS_SEND_FAILED = 0;
	private String mCurrentTalkingId;
	// 单例管理
	private static volatile IMDatabaseManager instance;

	// 获取的需要显示的好友
	private List<FriendDatabaseBean> mFriendList = new ArrayList<FriendDatabaseBean>();
	/**
	 * Guards doGetSameFriendList, so two merges of server friend lists cannot interleave their use
	 * of the shared insert and update lists below.
	 */
	private Object mLock = new Object();
	/**
	 * Scratch lists reused on every merge: cleared at its start, filled, written, and in the final
	 * list's case cleared again after the insert.
	 */
	private List<FriendDatabaseBean> mUpdateFriendList = new ArrayList<FriendDatabaseBean>();
	private List<FriendDatabaseBean> mInsertFriendList = new ArrayList<FriendDatabaseBean>();
	private List<FriendDatabaseBean> mFinalInsertFriendList = new ArrayList<FriendDatabaseBean>();
	/**
	 * Set when the normal or the grid list arrives from the server; the merge runs only when both
	 * are true, and both are then reset to false for the next round.
	 */
	boolean mNormalListResponse = false;
	boolean mGridListResponse = false;
	/**
	 * Action string of the app-wide broadcast sent by sendBroadCastFriendListChanged.
	 */
	public static final String ACTION_BROAD_CAST_FRIEND_LIST_UPDATE = "action_broadcast_friend_list_update";
	// 从服务器获取的好友信息
	private List<FriendDatabaseBean> mHttpNormalFriendList;
	/**
	 * Latest server lists, replaced on each setHttp call and read by the merge; mInDBFriendList is
	 * reloaded from the database before each one.
	 */
	private List<FriendDatabaseBean> mHttpGridFriendList;
	// 数据库中缓存的好友信息
	private List<FriendDatabaseBean> mInDBFriendList;
	// 记录当前和谁在聊天（单人聊天）
	private String mCurrentTalkingUserId;

	/**
	 * Reads the database as soon as it is built, so the first getInstance call queries the head
	 * friends and recomputes unread counts for the cached normal friends through
	 * getDBNormalFriendList.
	 */
	public IMDatabaseManager() {
		mFriendList = getHeadFriendList();
		List<FriendDatabaseBean> friendList = getDBNormalFriendList();
		if (friendList != null)
			mFriendList.addAll(friendList);
	}

	public String getmCurrentTalkingId() {
		return mCurrentTalkingId;
	}

	public void setmCurrentTalkingId(String mCurrentTalkingId) {
		this.mCurrentTalkingId = mCurrentTalkingId;
	}

	/**
	 * Synchronized so concurrent first calls cannot build two managers and two sets of listener
	 * lists. Once built, the manager is returned without the lock: IMDatabaseDB asks for it while
	 * holding its own lock, which the methods below take inside this one.
	 */
	public static IMDatabaseManager getInstance() {
		if (instance == null) {
			synchronized (IMDatabaseManager.class) {
				if (instance == null) {
					instance = new IMDatabaseManager();
				}
			}
		}
		return instance;
	}

	/**
	 * The message is inserted before the unread count is recomputed, so the new count includes it;
	 * a null message does nothing.
	 */
	public void saveMessage(DefaultMessageBean message) {
		if (message != null) {
			IMDatabaseDB.getInstance().insertMessage(message);
			// Group messages refresh the group's unread count and notify group listeners; every
			// other type refreshes the count under the sender's id and notifies friend-list
			// listeners.
			if (TextUtils.equals(message.getmHeadBean().getmMessageType(),
					"group")) {
				IMDatabaseDB.getInstance().updateGroupNoReadCount(
						message.getmHeadBean());
				notifyGroupListUpdated();
			} else {
				String id = message.getmHeadBean().getmFromUserId();
				IMDatabaseDB.getInstance().updateFriendNoReadCount(id);
				notifyDBFriendListUpdated();
			}
			MyLog.e("78保存消息 ", message.getmHeadBean().toString());
		}
	}

	public void removeMessage(DefaultMessageBean message) {
		IMDatabaseDB.getInstance().deleteMessage(message);
	}

	/**
	 * An empty id does nothing; for a group the history is removed under the local group id,
	 * otherwise under the user id itself.
	 */
	public void deleteUserAllMessage(String userId, boolean isGroup) {
		if (!TextUtils.isEmpty(userId)) {
			String chatId = isGroup == true ? HeadBean
					.getLocalGroupIdFromGroupId(userId) : userId;
			IMDatabaseDB.getInstance().deleteMessage(chatId);
		}
	}

	/**
	 * Returns null when userId is empty; otherwise one page of the chat's stored messages as
	 * returned by quaryMessageList.
	 */
	public List<DefaultMessageBean> getUserMessages(String userId,
			int pageSize, int pageIndex, boolean isGroup) {
		List<DefaultMessageBean> messageList = null;
		if (!TextUtils.isEmpty(userId)) {
			String chatId = isGroup == true ? HeadBean
					.getLocalGroupIdFromGroupId(userId) : userId;

			messageList = IMDatabaseDB.getInstance().quaryMessageList(chatId,
					pageSize, pageIndex);
		}
		return messageList;
	}

	/**
	 * Uses the default page size of 20 and turns any page index of zero or below into 1, so
	 * pageIndex 0 reads the same first page as pageIndex 1.
	 */
	public List<DefaultMessageBean> getUserMessages(String userId,
			int pageIndex, boolean isGroup) {
		List<DefaultMessageBean> messageList = null;
		if (!TextUtils.isEmpty(userId)) {
			messageList = getUserMessages(userId, PAGE_SIZE_DEFAULT,
					pageIndex > 0 ? pageIndex : 1, isGroup);
		}
		return messageList;
	}

	/**
	 * 修改消息已读
	 * 
	 * @Title: updateMessageReaded
	 * @param userId
	 */
	public void updateMessageReaded(String userId, boolean isGroup) {
		if (!TextUtils.isEmpty(userId)) {
			String chatId = isGroup == true ? HeadBean
					.getLocalGroupIdFromGroupId(userId) : userId;
			IMDatabaseDB.getInstance().upadateMessageReaded(chatId);
		}
	}

	/**
	 * 更新好友表未读消息数量
	 */
	public void updateFriendTableNoReadCount(String tableName, boolean isGroup) {
		// The recount runs under the class lock; the tableName argument is a group id or a friend
		// id, depending on isGroup.
		synchronized (IMDatabaseManager.class) {
			if (isGroup)
				IMDatabaseDB.getInstance().updateGroupNoReadCount(tableName);
			else
				IMDatabaseDB.getInstance().updateFriendNoReadCount(tableName);
		}
	}

	/**
	 * 修改消息已读
	 * 
	 * @Title: updateMessageReaded
	 * @param message
	 */
	public void updateMessageReaded(DefaultMessageBean message) {
		if (message != null) {
			synchronized (IMDatabaseManager.class) {
				IMDatabaseDB.getInstance().updateMessageReaded(message);
			}
		}
	}

	/**
	 * 将自己收到的消息设置为已播放
	 * 
	 * @return void
	 */
	public void updateMessagePlayed(DefaultMessageBean message) {
		// Only a message whose recipient is the logged-in user is marked as played; the row is
		// found by the sender id, or by the local group id for a group message, plus the message
		// id.
		if (message != null) {
			String friendId = message.getmHeadBean().getmFromUserId();
			if (TextUtils.equals(message.getmHeadBean().getmMessageType(),
					"group")) {
				friendId = HeadBean.getLocalGroupIdFromGroupId(friendId);
			}
			if (TextUtils.equals(message.getmHeadBean().getmSendToUserId(),
					Profile.getUID())) {
				synchronized (IMDatabaseManager.class) {
					IMDatabaseDB.getInstance().updateMessagePlayed(friendId,
							message.getmId());
				}
			}
		}
	}

	/**
	 * 消息发送成功之后更新消息状态
	 * 
	 * @return void
	 */
	public void updateMessageSendStateSuccess(HeadBean hb) {
		updateMessageSendState(hb, HeadString.MessageSendState.MESSAGE_SEND_STATE_SUCCESS);
	}

	/**
	 * 消息发送失败之后更新状态
	 * 
	 * @return void
	 */
	public void updateMessageSendStateFailed(HeadBean hb) {
		updateMessageSendState(hb, HeadString.MessageSendState.MESSAGE_SEND_STATE_FAILED);
	}

	/**
	 * Returns true only when at least one stalled message was rewritten, which tells the caller to
	 * reload the chat.
	 */
	public boolean refreshMessageSendState(String friendId, boolean isGroup) {
		String chatId = isGroup == true ? HeadBean
				.getLocalGroupIdFromGroupId(friendId) : friendId;
		boolean isUpdated = false;
		ArrayList<DefaultMessageBean> msgList = IMDatabaseDB.getInstance()
				.quaryMessageSending(chatId);
		ArrayList<DefaultMessageBean> toChangedMsgList = new ArrayList<DefaultMessageBean>();
		if (msgList != null && msgList.size() > 0) {
			for (int i = 0; i < msgList.size(); i++) {
				DefaultMessageBean msg = msgList.get(i);
				// The send time must be a decimal number string, since Long.parseLong throws on
				// anything else. A message still marked as sending and older than
				// HeadString.TIME_SEND_FAILED_LONG is switched to failed in memory and queued.
				if (!TextUtils.isEmpty(msg.getmSendTime())
						&& msg.getmSendState() == MESSAGE_IS_SENDDING) {
					// 发送中超过10秒的消息标记为发送失败
					if (Utils.isOutofTime(
							(Long.parseLong(msg.getmSendTime())),
							HeadString.TIME_SEND_FAILED_LONG)) {
						msg.setmSendState(HeadString.MessageSendState.MESSAGE_SEND_STATE_FAILED);
						toChangedMsgList.add(msg);
					}
				}
			}
			// The failed messages are written in one batch, and only when there is at least one.
			if (toChangedMsgList.size() > 0) {
				IMDatabaseDB.getInstance().refreshMessageSendState(
						toChangedMsgList);
				isUpdated = true;
			}
		}
		return isUpdated;
	}

	/***
	 * 更新数据库消息状态
	 * 
	 * @return void
	 */
	private void updateMessageSendState(HeadBean hb, int messageSendState) {
		// The chat is found through the recipient id, mapped to the local group id for group
		// messages. The update applies only to a server echo whose method is "sendBack" and which
		// has a uuid and a non-empty chat id.
		if (hb != null) {
			String friendId = hb.getmSendToUserId();
			if (TextUtils.equals(hb.getmMessageType(),
					"group")) {
				friendId = HeadBean.getLocalGroupIdFromGroupId(friendId);
			}
			if (!TextUtils.isEmpty(hb.getmUuid())
					&& !TextUtils.isEmpty(friendId)
					&& TextUtils.equals(hb.getmMethod(),
							"sendBack")) {
				synchronized (IMDatabaseManager.class) {
					IMDatabaseDB.getInstance().updateMessageSendState(friendId,
							hb.getmUuid(), messageSendState);
				}
			}
		}
	}

	// 修改消息的状态并且修改时间
	public void updateMessageSendStateAndState(HeadBean hb, String time) {
		// Delegates to updateMessageSendStateAndTime and passes the new send time through
		// unchanged.
		updateMessageSendStateAndTime(hb, time);
	}

	/***
	 * 修改消息的发送状态和发送时间
	 * 
	 * @return void
	 */
	private void updateMessageSendStateAndTime(HeadBean hb,
			String messageSendTime) {
		if (hb != null) {
			String friendId = hb.getmSendToUserId();
			if (TextUtils.equals(hb.getmMessageType(),
					"group")) {
				friendId = HeadBean.getLocalGroupIdFromGroupId(friendId);
			}
			// Unlike the uuid-based state update, this one requires the logged-in user to be the
			// sender rather than checking for "sendBack".
			if (!TextUtils.isEmpty(hb.getmUuid())
					&& !TextUtils.isEmpty(friendId)
					&& TextUtils.equals(hb.getmFromUserId(), Profile.getUID())) {
				synchronized (IMDatabaseManager.class) {
					IMDatabaseDB.getInstance().updateMessageSendStateAndTime(
							friendId, hb.getmUuid(), messageSendTime);
				}
			}
		}
	}

	/***
	 * 从数据中获取已经缓存的最近联系人
	 * 
	 * @return List<FriendDatabaseBean>
	 */
	public List<FriendDatabaseBean> getDBNormalFriendList() {
		// Unread counts are recomputed for the first page of cached normal friends, and the page
		// is then queried again, so the returned beans carry the fresh counts; a null first query
		// skips the recount.
		synchronized (IMDatabaseManager.class) {
			List<FriendDatabaseBean> normalFriendList = IMDatabaseDB
					.getInstance()
					.quaryNormalFriendList(PAGE_SIZE_DEFAULT, 1);
			if (normalFriendList != null) {
				for (int i = 0; i < normalFriendList.size(); i++) {
					updateFriendTableNoReadCount(
							normalFriendList.get(i).getId(), false);
				}
			}
			normalFriendList = IMDatabaseDB.getInstance().quaryNormalFriendList(
					PAGE_SIZE_DEFAULT, 1);

			return normalFriendList;
		}
	}

	/***
	 * 从数据中获取已经缓存的头部好友
	 * 
	 * @return List<FriendDatabaseBean>
	 */
	public List<FriendDatabaseBean> getHeadFriendList() {
		return IMDatabaseDB.getInstance().quaryHeadFriendList(
				PAGE_SIZE_DEFAULT, 1);
	}

	/***
	 * 从数据中获取常用好友
	 * 
	 * @return List<FriendDatabaseBean>
	 */
	public List<FriendDatabaseBean> getDBGridFriendList() {
		// Same recount-then-requery order as the normal list, here over the first page of grid
		// friends.
		List<FriendDatabaseBean> gridFriendList = IMDatabaseDB
				.getInstance()
				.quaryGridFriendList(PAGE_SIZE_DEFAULT, 1);
		for (int i = 0; i < gridFriendList.size(); i++) {
			updateFriendTableNoReadCount(gridFriendList.get(i).getId(), false);
		}
		gridFriendList = IMDatabaseDB.getInstance().quaryGridFriendList(
				PAGE_SIZE_DEFAULT, 1);
		return gridFriendList;
	}

	/***
	 * 获取所有从数据库中缓存的好友
	 * 
	 * @return List<FriendDatabaseBean>
	 */
	public List<FriendDatabaseBean> getAllFriendList() {
		return IMDatabaseDB.getInstance().quaryAllFriendList();
	}

	public List<FriendDatabaseBean> getAllFriendListOrderByFirstEN() {
		return IMDatabaseDB.getInstance().quaryAllFriendListOrderByFirstEN();
	}

	/***
	 * 按着搜索关键字进行好友搜索
	 * 
	 * @param keyWords
	 *            搜索关键字
	 * @return List<FriendDatabaseBean> 返回搜索到的结果
	 */
	public List<FriendDatabaseBean> searchFriendsByKeyWords(String keyWords) {
		// Username matches come first, followed by pet-name matches; the two results are appended
		// in that order and not merged by id.
		List<FriendDatabaseBean> friendsList = new ArrayList<FriendDatabaseBean>();
		friendsList.addAll(IMDatabaseDB.getInstance().quaryFriendsByUserName(
				keyWords));
		friendsList.addAll(IMDatabaseDB.getInstance().quaryFriendsByPetName(
				keyWords));
		return friendsList;
	}

	public FriendDatabaseBean searchFriendById(String userId) {
		return IMDatabaseDB.getInstance().quaryFriendByIdRZ(userId);
	}

	/**
	 * 常用好友表
	 * 
	 * @param friendList
	 */
	public void updateGridFriendList(List<NormalFriendBean> friendList) {
		updateFriendList(friendList, FRIEND_TYPE_GRID);
	}

	/***
	 * 从常用好友中删除一个好友
	 * 
	 * @param userId
	 *            好友ID
	 * @param friendType
	 *            好友类型
	 * @return void
	 */
	public void deleteGridFriendFromDB(String userId, int friendType) {
		// Changes the stored friend's category to friendType instead of removing the row, so its
		// other cached data stays.
		synchronized (IMDatabaseManager.class) {
			IMDatabaseDB.getInstance().updateFriendType(userId, friendType);
		}
	}

	/***
	 * 修改数据库好友表中的位置信息
	 * 
	 * @param userId
	 *            好友id
	 * @param location
	 *            位置信息
	 * @return void
	 */
	public void updateFriendPosition(String userId, int location) {
		// Stores the given location value on the friend's row under the class lock.
		synchronized (IMDatabaseManager.class) {
			IMDatabaseDB.getInstance().updateFriendPosition(userId, location);
		}
	}

	/***
	 * 更新数据库好友表至服务器最新的列表
	 * 
	 * @param normalFriendList
	 * @return void
	 */
	public void updateFriendList(List<NormalFriendBean> normalFriendList,
			int friendType) {

		// A null or empty server list leaves the table untouched. Otherwise each server friend is
		// converted with the given category before anything is deleted.
		if (normalFriendList != null && normalFriendList.size() > 0) {
			ArrayList<FriendDatabaseBean> friendDBList = new ArrayList<FriendDatabaseBean>();
			for (NormalFriendBean norFriend : normalFriendList) {
				friendDBList.add(FriendDatabaseBean.createFriendDatabaseBean(
						norFriend, friendType));
			}

			// The insert runs only when deleteFriendList reports success. For FRIEND_TYPE_GRID
			// that is always true without a delete, so grid friends are added to the existing
			// rows.
			if (deleteFriendList(friendType))
				IMDatabaseDB.getInstance().insertFriendList(friendDBList);
		}
	}

	/**
	 * Only FRIEND_TYPE_NORMAL wipes the whole friend table and returns the result of that delete.
	 * Every other type returns true and deletes nothing.
	 */
	private boolean deleteFriendList(int friendType) {
		if (friendType != FRIEND_TYPE_GRID) {
			// 更新最近联系人
			if (friendType == FRIEND_TYPE_NORMAL) {
				return IMDatabaseDB.getInstance().deleteAllFriendList();
			}
		}
		return true;

	}

	/***
	 * 删除一个好友
	 * 
	 * @param userId
	 * @return void
	 */
	public void deleteFriend(String userId) {
		// Removes the friend's row first and then the one-to-one message history stored under the
		// same id.
		IMDatabaseDB.getInstance().deleteFriend(userId);
		deleteUserAllMessage(userId, false);
	}

	/***
	 * 从数据库加载已缓存的好友列表
	 * 
	 * @return void
	 */
	private void initSavedFriendList() {
		mInDBFriendList = getAllFriendList();
	}

	/***
	 * 接收从服务器拉取的最近联系人列表
	 */
	public void setHttpNormalFriendList(List<FriendDatabaseBean> friendList) {
		// The previous list is cleared in place before it is replaced, so a caller still holding
		// that older list sees it emptied.
		initSavedFriendList();
		if (mHttpNormalFriendList != null) {
			mHttpNormalFriendList.clear();
		}
		mHttpNormalFriendList = friendList;
		mNormalListResponse = true;
		// The flag checks make the second of the two server responses, in either order, start the
		// merge. For example, a normal list then a grid list runs it on the grid call.
		if (mNormalListResponse && mGridListResponse) {
			doGetSameFriendList();
			mNormalListResponse = false;
			mGridListResponse = false;
		}
	}

	/***
	 * 接收从服务器拉取的常用联系人列表
	 */
	public void setHttpGridFriendList(List<FriendDatabaseBean> friendList) {
		// Mirror of setHttpNormalFriendList for the grid list; the flag is set before the list is
		// stored, but the merge check runs only after both steps.
		initSavedFriendList();
		if (mHttpGridFriendList != null) {
			mHttpGridFriendList.clear();
		}
		mGridListResponse = true;
		mHttpGridFriendList = friendList;
		if (mNormalListResponse && mGridListResponse) {
			doGetSameFriendList();
			mNormalListResponse = false;
			mGridListResponse = false;
		}
	}

	// 将数据库中的消息信息同步到服务器获取的好友列表
	private void tongBu() {
		mInDBFriendList = getAllFriendList();
		if (mInDBFriendList != null) {
			for (int i = 0; i < mInDBFriendList.size(); i++) {
				FriendDatabaseBean dbBean = mInDBFriendList.get(i);
				if (mHttpGridFriendList != null) {
					for (int j = 0; j < mHttpGridFriendList.size(); j++) {
						FriendDatabaseBean gridBean = mHttpGridFriendList
								.get(j);
						if (TextUtils.equals(dbBean.getId(), gridBean.getId())) {
							mHttpGridFriendList.remove(j);
							gridBean.setLastMessageBody(dbBean
									.getLastMessageBody());
							gridBean.setLastMessageTime(dbBean
									.getLastMessageTime());
							gridBean.setNoReadMessageCount(dbBean
									.getNoReadMessageCount());
							mHttpGridFriendList.add(j, gridBean);
						}

					}
				}
				if (mHttpNormalFriendList != null) {
					for (int z = 0; z < mHttpNormalFriendList.size(); z++) {
						FriendDatabaseBean normalBean = mHttpNormalFriendList
								.get(z);
						if (TextUtils.equals(dbBean.getId(), normalBean.getId())) {
							mHttpNormalFriendList.remove(z);
							normalBean.setLastMessageBody(dbBean
									.getLastMessageBody());
							normalBean.setLastMessageTime(dbBean
									.getLastMessageTime());
							normalBean.setNoReadMessageCount(dbBean
									.getNoReadMessageCount());
							mHttpNormalFriendList.add(z, normalBean);
						}
					}
				}
			}
		}
	}

	/***
	 * 获取同步的好友列表
	 * 
	 * @return void
	 */
	private void doGetSameFriendList() {
		// Both server lists must be non-null here, because addAll throws on null. The setHttp
		// methods only reach this point after both have been assigned.
		synchronized (mLock) {
			List<FriendDatabaseBean> fromHttpFriendList = new ArrayList<FriendDatabaseBean>();
			fromHttpFriendList.addAll(mHttpNormalFriendList);
			fromHttpFriendList.addAll(mHttpGridFriendList);
			if (fromHttpFriendList != null) {
				mInsertFriendList.clear();
				mUpdateFriendList.clear();
				for (int i = 0; i < fromHttpFriendList.size(); i++) {
					boolean isHaveThisFriend = false;
					FriendDatabaseBean httpFriendBean = fromHttpFriendList
							.get(i);
					// For each server friend, the first cached row with the same id supplies its
					// unread count, last message time and last message body. Friends with no
					// cached row go to the insert list with the server values.
					if (mInDBFriendList != null) {
						for (int j = 0; j < mInDBFriendList.size(); j++) {
							FriendDatabaseBean dbBean = mInDBFriendList.get(j);
							if (TextUtils.equals(httpFriendBean.getId(),
									dbBean.getId())) {
								httpFriendBean
										.setNoReadMessageCount(dbBean
												.getNoReadMessageCount());
								httpFriendBean.setLastMessageTime(dbBean
										.getLastMessageTime());
								httpFriendBean.setLastMessageBody(dbBean
										.getLastMessageBody());
								mUpdateFriendList.add(httpFriendBean);
								isHaveThisFriend = true;
								break;
							}
						}
					}
					if (!isHaveThisFriend) {
						mInsertFriendList.add(httpFriendBean);
					}
				}

				// The table is wiped before the merged list is written, so a cached friend missing
				// from both server lists disappears. Example: cache {A with 3 unread, C}, server
				// {A, B} gives the rows B, then A still showing 3 unread.
				IMDatabaseDB.getInstance().deleteAllFriendList();

				// 直接更新数据库中保存的好友
				mFinalInsertFriendList.addAll(mInsertFriendList);
				mFinalInsertFriendList.addAll(mUpdateFriendList);
				IMDatabaseDB.getInstance().insertFriendList(
						mFinalInsertFriendList);
				// Cleared after the insert so the next merge starts from an empty list; the
				// friend-list listeners are then called on the merging thread.
				mFinalInsertFriendList.clear();
				handlerNotifyDBFriendListUpdate();

			}
		}
	}

	public String getmCurrentTalkingUserId() {
		return mCurrentTalkingUserId;
	}

	public void setmCurrentTalkingUserId(String mCurrentTalkingUserId) {
		this.mCurrentTalkingUserId = mCurrentTalkingUserId;
	}

	private List<OnDBFriendListUpdateListener> mDBUpdateListenerList = new ArrayList<OnDBFriendListUpdateListener>();

	/**
	 * Callback for screens showing friends; dbUpdated runs synchronously on whichever thread saved
	 * the message or finished the merge.
	 */
	public static interface OnDBFriendListUpdateListener {
		void dbUpdated();
	}

	public void setOnDBFriendListUpdateListener(
			OnDBFriendListUpdateListener listener) {
		mDBUpdateListenerList.add(listener);
	}

	public void unRejistDBFriendListUpdateListener(
			OnDBFriendListUpdateListener listener) {
		mDBUpdateListenerList.remove(listener);
	}

	/**
	 * Walks the list by index, so listeners run in the order they were added, and a listener added
	 * twice is called twice.
	 */
	private void notifyDBFriendListUpdated() {
		for (int i = 0; i < mDBUpdateListenerList.size(); i++) {
			OnDBFriendListUpdateListener listener = mDBUpdateListenerList
					.get(i);
			listener.dbUpdated();
		}
	}

	public static interface OnGroupListUpdateListener {
		void groupListUpdate();
	}

	private List<OnGroupListUpdateListener> mGroupListUpdateListenerList = new ArrayList<IMDatabaseManager.OnGroupListUpdateListener>();

	public void setOnGroupListUpdateListener(OnGroupListUpdateListener listener) {
		mGroupListUpdateListenerList.add(listener);
	}

	public void UnRegestOnGroupListUpdateListener(
			OnGroupListUpdateListener listener) {
		mGroupListUpdateListenerList.remove(listener);
	}

	/**
	 * A listener must not add or remove group listeners from inside groupListUpdate, because the
	 * for-each iterator would throw ConcurrentModificationException.
	 */
	private void notifyGroupListUpdated() {
		for (OnGroupListUpdateListener listener : mGroupListUpdateListenerList) {
			listener.groupListUpdate();
		}
	}

	public void handlerNotifyDBFriendListUpdate() {
		notifyDBFriendListUpdated();
	}

	/**
	 * 维护群列表信息
	 * 
	 * @param httpGroupItemBeanList
	 */
	public void insertGroupListInFirst(
			List<GroupMemberItemBean> httpGroupItemBeanList) {
		// A null or empty server list returns at once, so it never deletes local groups. Otherwise
		// stored groups are matched to server groups by id.
		if (httpGroupItemBeanList != null && httpGroupItemBeanList.size() > 0) {
			List<GroupItemDatabaseBean> toDelGroupItemList = new ArrayList<GroupItemDatabaseBean>();
			List<GroupItemDatabaseBean> toUpdateGroupItemList = new ArrayList<GroupItemDatabaseBean>();
			List<GroupItemDatabaseBean> toInsertGroupItemList = new ArrayList<GroupItemDatabaseBean>();
			GroupItemDatabaseBean dbItemBean;
			List<GroupItemDatabaseBean> groupItemDBList = IMDatabaseDB
					.getInstance().getGroupList();
			boolean isExits;
			for (GroupMemberItemBean httpGroupItem : httpGroupItemBeanList) {
				isExits = false;
				int index = -1;
				// The scan does not break, so the name and name flag are copied onto every stored
				// row with a matching id, and the last matching index is the one queued for
				// update.
				for (int i = 0; i < groupItemDBList.size(); i++) {
					dbItemBean = groupItemDBList.get(i);
					if (TextUtils.equals(httpGroupItem.getId(),
							dbItemBean.getmGroupId())) {
						isExits = true;
						index = i;
						dbItemBean.setmGroupName(httpGroupItem.getGroupName());
						dbItemBean.setmIsName(httpGroupItem.getIsName());
					}
				}
				if (isExits) {
					if (index != -1)
						toUpdateGroupItemList.add(groupItemDBList.get(index));
				} else {
					// A group new to the device is converted with createGroupDBItem; a null result
					// is dropped rather than inserted.
					GroupItemDatabaseBean dbGroupItemBean = GroupItemDatabaseBean
							.createGroupDBItem(httpGroupItem);
					if (dbGroupItemBean != null) {
						toInsertGroupItemList.add(dbGroupItemBean);
					}
				}
			}

			// A stored group absent from the server list is queued for removal. Example: stored
			// {g1, g2} and server {g1, g3} give update g1, insert g3, delete g2.
			for (GroupItemDatabaseBean dbBaseBean : groupItemDBList) {
				boolean isDel = true;
				for (GroupMemberItemBean httpDBGroupItem : httpGroupItemBeanList) {
					if (TextUtils.equals(dbBaseBean.getmGroupId(),
							httpDBGroupItem.getId())) {
						isDel = false;
						break;
					}
				}
				if (isDel) {
					toDelGroupItemList.add(dbBaseBean);
				}
			}

			// A removed group loses its list row, its member table and its message table before
			// the updates and inserts are applied. Member tables are then rebuilt for every group
			// the server sent.
			IMDatabaseDB.getInstance().deleteGroupItemList(toDelGroupItemList);
			IMDatabaseDB.getInstance().deleteGroupMemberTable(toDelGroupItemList);
			deleteGroupMessageTable(toDelGroupItemList);
			IMDatabaseDB.getInstance().updateGroupInfoInGroupListTable(
					toUpdateGroupItemList);
			IMDatabaseDB.getInstance().insertGroupList(toInsertGroupItemList);
			updateGroupMemberTables(httpGroupItemBeanList);
		}
	}

	/**
	 * 删除群消息记录
	 */
	private void deleteGroupMessageTable(List<GroupItemDatabaseBean> deleteList) {
		// Groups with an empty id are skipped; the message table is removed using the server group
		// id, not the local id.
		for (GroupItemDatabaseBean deleteGroupItem : deleteList) {
			if (!TextUtils.isEmpty(deleteGroupItem.getmGroupId())) {
				IMDatabaseDB.getInstance().deleteGroupMessageTable(deleteGroupItem.getmGroupId());
			}
		}
	}

	/**
	 * 更新数据库群成员列表表（群成员表维护插入和删除）
	 *
	 * @param httpGroupItemBeanList
	 */
	private void updateGroupMemberTables(
			List<GroupMemberItemBean> httpGroupItemBeanList) {
		List<GroupMemberDatabaseBean> memberListItem;
		List<GroupMemberItemBean.Member> httpOneGroupMemberListItem;

		// Each server group is compared with all of its stored members, as returned by
		// getGroupMemberListAll.
		for (GroupMemberItemBean groupMemberBean : httpGroupItemBeanList) {
			memberListItem = IMDatabaseDB.getInstance().getGroupMemberListAll(
					groupMemberBean.getId());
			httpOneGroupMemberListItem = groupMemberBean.getMember();

			List<GroupMemberDatabaseBean> toInsertList = new ArrayList<GroupMemberDatabaseBean>();
			List<GroupMemberDatabaseBean> toUpdateList = new ArrayList<GroupMemberDatabaseBean>();

			// When the database returns null for a group, both lists stay empty and no members are
			// written for it.
			if (memberListItem != null) {

				boolean isExitsMember;
				GroupMemberItemBean.Member httpMember;
				GroupMemberDatabaseBean itemDBBean;
				// A stored member still on the server is refreshed from the server data; one the
				// server no longer lists is kept but flagged IS_DELETE_YES, so its row is not
				// removed.
				for (int i = 0; i < memberListItem.size(); i++) {
					isExitsMember = false;
					httpMember = null;
					itemDBBean = memberListItem.get(i);
					for (GroupMemberItemBean.Member member : httpOneGroupMemberListItem) {
						if (TextUtils.equals(itemDBBean.getUserID(),
								member.getUserID())) {
							isExitsMember = true;
							httpMember = member;
						}
					}
					if (isExitsMember) {
						toUpdateList.add(GroupMemberDatabaseBean
								.updateFromHttpGroup(itemDBBean, httpMember));
					} else {
						itemDBBean.setIsDelete(GroupMemberDatabaseBean.IS_DELETE_YES);
						toUpdateList.add(itemDBBean);
					}
				}

				GroupMemberDatabaseBean updatedDBMember;
				// Server members matched by user id are refreshed from their stored row; unmatched
				// ones are built new with createFromHttpGroup and queued for insertion.
				for (GroupMemberItemBean.Member member : httpOneGroupMemberListItem) {
					isExitsMember = false;
					updatedDBMember = null;
					for (int i = 0; i < memberListItem.size(); i++) {
						itemDBBean = memberListItem.get(i);
						if (TextUtils.equals(itemDBBean.getUserID(),
								member.getUserID())) {
							isExitsMember = true;
							updatedDBMember = GroupMemberDatabaseBean
									.updateFromHttpGroup(itemDBBean, member);
						}
					}

					if (isExitsMember) {
						toUpdateList.add(updatedDBMember);
					} else {
						toInsertList
								.add(GroupMemberDatabaseBean
										.createFromHttpGroup(member));
					}
				}
			}

			// Both lists go through the same update-or-insert call, keyed by the server group id,
			// and an empty list is skipped.
			if (toUpdateList != null && toUpdateList.size() > 0)
				IMDatabaseDB.getInstance().updateOrInsertGroupMembersList(
						groupMemberBean.getId(), toUpdateList);
			if (toInsertList != null && toInsertList.size() > 0)
				IMDatabaseDB.getInstance().updateOrInsertGroupMembersList(
						groupMemberBean.getId(), toInsertList);
		}
	}

	/**
	 * 获取群列表信息
	 */
	public List<GroupItemDatabaseBean> getGroupListDatabase() {
		return IMDatabaseDB.getInstance().getGroupList();
	}

	/**
	 * 从群列表信息表中删除一个群
	 *
	 * @param groupId
	 */
	public void deleteGroupFromGroupList(String groupId) {
		List<GroupItemDatabaseBean> groupList = new ArrayList<GroupItemDatabaseBean>();
		// Builds a bean carrying only the group id so the list-based delete can be reused. Member
		// and message tables are not touched here.
		GroupItemDatabaseBean bean = new GroupItemDatabaseBean();
		bean.setmGroupId(groupId);
		groupList.add(bean);
		IMDatabaseDB.getInstance().deleteGroupItemList(groupList);
	}

	/**
	 * 删除群成员
	 *
	 * @param groupId
	 * @param memberId
	 */
	public void deleteGroupMember(String groupId, String memberId) {
		// An empty member id does nothing. The group id is passed on without a check.
		if (!TextUtils.isEmpty(memberId))
			IMDatabaseDB.getInstance().deleteGroupMember(groupId, memberId);
	}

	/**
	 * 删除群成员表
	 *
	 * @param groupId
	 */
	public void deleteGroupMemberTable(String groupId) {
		if (!TextUtils.isEmpty(groupId))
			IMDatabaseDB.getInstance().deleteGroupMemberTable(groupId);
	}

	/**
	 * 修改群名
	 *
	 * @param groupId
	 */
	public void updateGroupName(String groupId, String newGroupName) {
		if (!TextUtils.isEmpty(newGroupName))
			IMDatabaseDB.getInstance().updateGroupName(groupId, newGroupName);
	}

	/**
	 * 设置是否开启消息通知
	 */
	public void setIsNotifyNewMsg(String groupId, boolean isNotifyNewMsg) {
		// Maps the boolean to the stored codes GroupItemDatabaseBean.IS_NOTIFY_YES or
		// IS_NOTIFY_NO; an empty group id writes nothing.
		if (!TextUtils.isEmpty(groupId)) {
			int notifyState;
			if (isNotifyNewMsg) {
				notifyState = GroupItemDatabaseBean.IS_NOTIFY_YES;
			} else {
				notifyState = GroupItemDatabaseBean.IS_NOTIFY_NO;
			}
			IMDatabaseDB.getInstance().updateGroupIsNotifyMsg(groupId,
					notifyState);
		}
	}

	/**
	 * 获取是否开启消息通知
	 */
	public boolean getIsNotifyNewMsg(String groupId) {
		// An empty group id gives false. Any stored value other than IS_NOTIFY_NO counts as
		// notifications on.
		boolean isNotify = false;
		if (!TextUtils.isEmpty(groupId)) {
			if (IMDatabaseDB.getInstance().getGroupIsNotifyMsg(groupId) == GroupItemDatabaseBean.IS_NOTIFY_NO) {
				isNotify = false;
			} else {
				isNotify = true;
			}
		}
		return isNotify;
	}

	/**
	 * 获取群成员列表信息
	 *
	 * @param groupId
	 */
	public List<GroupMemberDatabaseBean> getGroupMembersListDatabase(
			String groupId) {
		if (!TextUtils.isEmpty(groupId))
			return IMDatabaseDB.getInstance().getGroupMemberList(groupId);
		else
			return null;
	}

	/**
	 * 获取单个群信息
	 *
	 * @param groupId
	 */
	public GroupItemDatabaseBean getGroupInforDatabase(String groupId) {
		if (!TextUtils.isEmpty(groupId))
			return IMDatabaseDB.getInstance().getGroupInformation(groupId);
		else
			return null;
	}


	/**
	 * 获取所有群组未读消息数
	 */
	public int getAllGroupNoReadMsgCount() {
		// Sums the unread counts kept under each group's local id; a group with no count row adds
		// 0.
		List<GroupItemDatabaseBean> groupList = IMDatabaseManager.getInstance()
				.getGroupListDatabase();
		int noReadCount = 0;
		for (GroupItemDatabaseBean group : groupList) {
			String id = HeadBean.getLocalGroupIdFromGroupId(group.getmGroupId());
			FriendDatabaseBean bean = IMDatabaseDB.getInstance().quaryNoReadMessageCountByUserId(id);
			int count = 0;
			if (bean != null) {
				count = bean.getNoReadMessageCount();
			}
			noReadCount += count;
		}
		return noReadCount;
	}


	/**
	 * Sends an app-wide broadcast with only the list-update action and no extras. It needs the
	 * IMApplication instance for its context.
	 */
	public static void sendBroadCastFriendListChanged() {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROAD_CAST_FRIEND_LIST_UPDATE);
		IMApplication.getInstance().getApplicationContext()
				.sendBroadcast(intent);
	}
}
