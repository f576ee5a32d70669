package com.torvano.im.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.torvano.im.IMApplication;
import com.torvano.im.R;
import com.torvano.im.data.GroupItemDatabaseBean;
import com.torvano.im.http.bean.DefaultMessageBean;
import com.torvano.im.profile.Profile;
import com.torvano.im.socket.HeadBean;
import com.torvano.im.socket.HeadString;
import com.torvano.im.utils.MyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Single SQLiteOpenHelper for chat data. Each account has its own friend, group list, group member
 * and message tables, named from the current Profile. Most methods create a missing table on first
 * use instead of relying on onCreate.
 */
public class IMDatabaseDB extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "torvano.db";
	private static final int DATABASE_VERSION = 2;
	private static volatile IMDatabaseDB sInstance = null;

	private static final String TABLE_NAME_FRIEND_BASE = "FriendsTable_";
	private static final String FRIEND_FIRST_EN = "firstEn";
	private static final String FRIEND_FRIENDID = "friendId";
	private static final String FRIEND_FRIEND_TYPE = "friendType";
	private static final String FRIEND_PICTURE = "picture";
	private static final String FRIEND_PICTURE_URL = "pictureUrl";
	private static final String FRIEND_NICK_NAME = "petName";
	private static final String FRIEND_LAST_MESSAGE_DATE = "lastMessageDate";
	private static final String FRIEND_LAST_MESSAGE_BODY = "lastMessageBody";
	private static final String FRIEND_PICTURE_DOMAIN = "pictureDomain";
	private static final String FRIEND_USER_NAME = "userName";
	private static final String FRIEND_UN_READED_SIZE = "unReadedSize";
	private static final String FRIEND_SEX = "sex";
	private static final String FRIEND_POSITION = "position";

	private static final String TABLE_NAME_GROUP_BASE = "groupTable_";
	private static final String GROUP_ID = "group_id";
	private static final String GROUP_HOST_ID = "host_id";
	private static final String GROUP_NAME = "group_name";
	private static final String GROUP_IS_NAMED = "group_is_named";
	private static final String GROUP_IS_NOTIFY = "group_is_notify";
	private static final String GROUP_IS_SHOW_NICKNAME = "group_is_show_na";
	private static final String GROUP_LAST_MSG = "group_last_msg";
	private static final String GROUP_LAST_MSG_TIME = "group_last_msg_time";
	private static final String GROUP_LAST_MSG_USER_NAME = "group_last_username";
	private static final String GROUP_NO_READ_COUNT = "group_no_read_count";

	private static final String TABLE_NAME_GROUP_MEMBER_BASE = "groupMemberTable_";
	private static final String GROUP_MEMBER_ID = "member_id";
	private static final String GROUP_MEMBER_NAME = "member_name";
	private static final String GROUP_MEMBER_IS_DELETED = "member_is_delete";
	private static final String GROUP_MEMBER_PICTURE = "member_picture";

	private static final String TABLE_NAME_MESSAGE_BASE = "MessageTable_";
	private static final String SERVICE_MESSAGE_TABLE_NAME = "serviceTableName";
	private static final String MESSAGE_METHOD = "method";
	private static final String MESSAGE_MESSAGE_TYPE = "messageType";
	private static final String MESSAGE_FROM = "sendder";
	private static final String MESSAGE_TO = "receiver";
	private static final String MESSAGE_TIME = "time";
	private static final String MESSAGE_UUID = "uuid";
	private static final String MESSAGE_TEXT_MESSAGE = "textMessage";
	private static final String MESSAGE_PATH = "path";
	private static final String MESSAGE_INDEX = "messageIndex";
	private static final String MESSAGE_IS_READED = "isReaded";
	private static final String MESSAGE_IS_PLAYED = "isPlayed";
	private static final String MESSAGE_IS_SENDING = "isSending";
	private static final String MESSAGE_IS_SEND_SUCCESS = "isSendSuccess";
	private static final String MESSAGE_SEND_STATE = "sendState";
	private static final String MESSAGE_SEND_TITME = "msgSendTime";

	private Object mLock = new Object();
	/**
	 * Guards the group list and group member methods. insertGroupList, deleteGroupItemList and the
	 * ContentValues overload of updateGroupInfoInGroupListTable do not take this lock.
	 */
	private Object mGroupLock = new Object();

	public IMDatabaseDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Lazily creates the one shared helper, bound to the application context so that no Activity
	 * context is held.
	 */
	public static IMDatabaseDB getInstance() {
		if (sInstance == null) {
			synchronized (IMDatabaseDB.class) {
				if (sInstance == null) {
					sInstance = new IMDatabaseDB(IMApplication.getInstance());
				}
			}
		}
		return sInstance;
	}

	/**
	 * Creates the friend, service message and group list tables for whatever account Profile
	 * reports at creation time. Tables for an account that logs in later are created lazily by the
	 * methods that need them.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		/* 创建存储好友信息的数据库表 */
		try {
			db.execSQL(getCreateFriendTableSQL());
			/* 创建存储服务器消息的表 */
			db.execSQL(getCreateUserMessageTableSQL(SERVICE_MESSAGE_TABLE_NAME));
			/* 创建存储群列表的数据库表 */
			db.execSQL(getCreateGroupListTableSQL());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs only when upgrading from version 1. It adds pictureUrl to the friend table and rebuilds
	 * every message table so the table gains sendState and msgSendTime. Any other old version
	 * falls through and changes nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 版本变为版本2  新增列需要重建消息表
		if (oldVersion == 1) {
			// 首先扩展 friendTable
			db.execSQL("ALTER TABLE " + getFriendsTableName() + " ADD COLUMN pictureUrl TEXT;");
			List<String> messageTableNameList = getAllMessageTableList(db);
			if (messageTableNameList == null) {
				return;
			}
			// This is the version 1 message column list. It serves both as the column list of the
			// insert and as the select list from the renamed table, so it must name only columns
			// that exist in the old schema.
			String columns = "_id,method,messageType,sendder,receiver,time,uuid,textMessage,path,messageIndex,isReaded,isPlayed";
			// 旧消息迁移时发送状态MESSAGE_SEND_STATE默认为1，发送时间MESSAGE_SEND_TITME默认为0
			for (int i = 0; i < messageTableNameList.size(); i++) {
				String tableName = messageTableNameList.get(i);
				// The prefix is matched anywhere in the name, and tables whose name lacks it are
				// left as they are. This covers the friend and group tables and the service
				// message table, whose name does not contain the prefix.
				if (tableName.indexOf(TABLE_NAME_MESSAGE_BASE) == -1) {
					continue;
				}
				updateMessageTable(db, tableName, columns);
			}
		}
	}

	/**
	 * 取得数据库中所有表的表名
	 * 
	 */
	private List<String> getAllMessageTableList(SQLiteDatabase db) {
		List<String> tableNameList = new ArrayList<String>();
		Cursor cursor = db
				.rawQuery(
						"select name from sqlite_master where type='table' order by name",
						null);
		while (cursor.moveToNext()) {
			// 遍历出表名
			String name = cursor.getString(0);
			tableNameList.add(name);
		}
		if (cursor != null) {
			cursor.close();
		}
		return tableNameList;
	}

	/**
	 * Rebuilds one message table inside a transaction. Old rows are renamed aside, a new table is
	 * created with the current schema, and the old rows are copied back. Any exception is
	 * swallowed, so the transaction ends without success and rolls back, and the loop in onUpgrade
	 * goes on to the next table.
	 */
	private void updateMessageTable(SQLiteDatabase db, String tableName,
			String columns) {
		try {
			db.beginTransaction();
			// This is a full copy of columns. The two new column names are appended to this copy
			// only, so columns stays the version 1 list used in the select.
			String reColumn = columns.substring(0, columns.length());
			String tempTable = tableName + "texp_temptable";
			String sql = "alter table " + tableName + " rename to " + tempTable;
			db.execSQL(sql);
			String dropString = "drop table if exists " + tableName;
			db.execSQL(dropString);
			String createSql = getCreateUserMessageTableSQL(tableName);
			db.execSQL(createSql);
			reColumn += "," + MESSAGE_SEND_STATE + "," + MESSAGE_SEND_TITME;
			String insertSql = "insert into " + tableName + " (" + reColumn
					+ ") select " + columns + ",1, 0  from " + tempTable;
			db.execSQL(insertSql);
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns the column names joined with a trailing comma. For example, columns _id and method
	 * give "_id,method,".
	 */
	protected String getColumnNames(SQLiteDatabase db, String tableName) {
		String colums = null;
		StringBuffer sb = null;
		Cursor c = null;
		try {
			c = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);

			if (null == c) {
				return sb.toString();
			}

			int columnIndex = c.getColumnIndex("name");
			if (-1 == columnIndex) {
				return colums;
			}

			// The row count is only the buffer's initial capacity.
			sb = new StringBuffer(c.getCount());
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				String columnName = c.getString(columnIndex);
				sb.append(columnName);
				sb.append(",");
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != c) {
				c.close();
			}
		}
		colums = sb.toString();
		return colums;
	}

	/********************************* FUNCTION *************************************/

	/* 创建聊天消息表 */
	private void createUserMessageTable(String tableName) {
		// Locks on SQLiteDatabase.class, the shared monitor used by the friend and message
		// methods. Group methods lock mGroupLock instead, and refreshMessageSendState locks
		// IMDatabaseDB.class. These three families do not exclude one another.
		synchronized (SQLiteDatabase.class) {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(getCreateUserMessageTableSQL(tableName));
		}
	}

	/* 创建好友列表 */
	private void createFriendTable() {
		synchronized (SQLiteDatabase.class) {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(getCreateFriendTableSQL());
		}
	}

	/********************************* 好友相关接口 *************************************/

	/**
	 * 插入一条好友
	 * 
	 */
	public void insertFriend(FriendDatabaseBean friendBean) {
		// friendId is the primary key, so inserting an id that already exists fails and the row is
		// left unchanged. Use insertFriendList or updateFriendInfo to overwrite.
		synchronized (SQLiteDatabase.class) {
			String tabName = getFriendsTableName();
			if (!isTableExists(tabName)) {
				createFriendTable();
			}
			try {
				SQLiteDatabase db = getWritableDatabase();
				db.insert(tabName, null, friendBeanToContentValues(friendBean));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 插入好友列表
	 */
	public int insertFriendList(List<FriendDatabaseBean> friendList) {
		// replace overwrites any row with the same friendId. The count is the number of items
		// handed to replace, and an empty list returns 0.
		synchronized (SQLiteDatabase.class) {
			int successCount = 0;
			String tableName = getFriendsTableName();
			if (!isTableExists(tableName)) {
				createFriendTable();
			}
			try {
				SQLiteDatabase db = getWritableDatabase();
				ContentValues cv = new ContentValues();
				db.beginTransaction();
				for (FriendDatabaseBean friend : friendList) {
					cv = friendBeanToContentValues(friend);
					db.replace(tableName, null, cv);
					successCount++;
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
			}
			return successCount;
		}
	}

	/**
	 * 删除好友
	 * 
	 */
	public void deleteFriend(String userId) {
		synchronized (SQLiteDatabase.class) {
			String tabName = getFriendsTableName();
			if (isTableExists(tabName)) {
				try {
					SQLiteDatabase db = getWritableDatabase();
					// A null or empty id deletes nothing.
					if (!TextUtils.isEmpty(userId)) {
						db.delete(tabName, "friendId = ?", new String[] { userId });
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 更新一个朋友的信息
	 * 
	 */
	public void updateFriendInfo(FriendDatabaseBean friendBean) {
		// A freshly created table cannot hold the friend yet, so the row is inserted. Otherwise it
		// is updated by id, and nothing is written if no row has that id.
		synchronized (SQLiteDatabase.class) {
			try {
				String tabName = getFriendsTableName();
				if (!isTableExists(tabName)) {
					createFriendTable();
					SQLiteDatabase db = getWritableDatabase();
					db.insert(tabName, null, friendBeanToContentValues(friendBean));
				} else {
					SQLiteDatabase db = getWritableDatabase();
					db.update(tabName, friendBeanToContentValues(friendBean), "friendId = ?",
							new String[] { String.valueOf(friendBean.getId()) });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更改好友的type
	 * 
	 */
	public void updateFriendType(String userId, int friendType) {
		synchronized (SQLiteDatabase.class) {
			try {
				String tableName = getFriendsTableName();
				if (isTableExists(tableName)) {
					ContentValues cv = new ContentValues();
					cv.put(FRIEND_FRIEND_TYPE, friendType);
					SQLiteDatabase db = getWritableDatabase();
					db.update(tableName, cv, "friendId = ?", new String[] { String.valueOf(userId) });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更改好友表中position 改变摆放顺序
	 * 
	 */
	public void updateFriendPosition(String userId, int position) {
		synchronized (SQLiteDatabase.class) {
			try {
				String tableName = getFriendsTableName();
				if (isTableExists(tableName)) {
					ContentValues cv = new ContentValues();
					cv.put(FRIEND_POSITION, position);
					SQLiteDatabase db = getWritableDatabase();
					db.update(tableName, cv, "friendId = ?", new String[] { String.valueOf(userId) });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更新好友表中未读消息数（针对单人消息表）
	 */
	public void updateFriendNoReadCount(String userId) {
		// Recomputes the friend row's unread count and preview from that friend's message table.
		// It prefers the newest unread message; failing that, it uses the newest message with a
		// count of 0. If there is no message table, the row gets 0 and empty strings.
		synchronized (SQLiteDatabase.class) {
			// 此FriendNoReadCount是针对于单对单，userId为引用端的Id（单对单时Id即为发消息者Id）
			if (TextUtils.equals(userId, Profile.getUID())) {
				// 当自己发消息的时候就不需要刷新不需要未读数了
				return;
			}
			try {
				String tableName = getFriendsTableName();
				// Both queries run under the lock already held here, so the count and the preview
				// come from the same state of the table.
				FriendDatabaseBean cacheFriendDB = quaryNoReadMessageCountByUserId(userId);
				FriendDatabaseBean lastMessageDB = quaryLastMessageTimeByUserId(userId);
				int noReadCount = 0;
				String lastMessageBody = "";
				String lastMessageTime = "";
				if (cacheFriendDB != null) {
					noReadCount = cacheFriendDB.getNoReadMessageCount();
					lastMessageBody = cacheFriendDB.getLastMessageBody();
					lastMessageTime = cacheFriendDB.getLastMessageTime();
				} else {
					if (lastMessageDB != null) {
						lastMessageBody = lastMessageDB.getLastMessageBody();
						lastMessageTime = lastMessageDB.getLastMessageTime();
					}
				}
				ContentValues cv = new ContentValues();
				cv.put(FRIEND_UN_READED_SIZE, noReadCount);
				cv.put(FRIEND_LAST_MESSAGE_BODY, lastMessageBody);
				cv.put(FRIEND_LAST_MESSAGE_DATE, lastMessageTime);
				SQLiteDatabase db = getWritableDatabase();
				db.update(tableName, cv, "friendId = ?", new String[] { String.valueOf(userId) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更新群列表中未读消息数（针对群消息表）
	 */
	public void updateGroupNoReadCount(String groupId) {
		// Uses "0" as the sender so the own-message check in the HeadBean overload does not return
		// early.
		HeadBean hb = new HeadBean();
		hb.setmFromUserId("0");
		hb.setmSendToUserId(groupId);
		updateGroupNoReadCount(hb);
	}

	public void updateGroupNoReadCount(HeadBean hb) {
		// 与其他群方法同序：先mGroupLock，再由isTableExists取SQLiteDatabase.class
		synchronized (mGroupLock) {
			String fromId = hb.getmFromUserId();
			String groupId = hb.getmSendToUserId();
			if (TextUtils.equals(fromId, Profile.getUID())) {
				// 当自己发消息的时候就不需要刷新不需要未读数了
				return;
			}
			try {
				// The message table is looked up by the local group id, while the group list row
				// below is keyed by the groupId as received.
				String userId = HeadBean.getLocalGroupIdFromGroupId(groupId);
				String tableName = getGroupListTableName();
				FriendDatabaseBean cacheFriendDB = quaryNoReadMessageCountByUserId(userId);
				FriendDatabaseBean lastMessageDB = quaryLastMessageTimeByUserId(userId);
				int noReadCount = 0;
				String lastMessageBody = "";
				String lastMessageTime = "";
				String lastMessageUserName = "";
				if (cacheFriendDB != null) {
					noReadCount = cacheFriendDB.getNoReadMessageCount();
					lastMessageBody = cacheFriendDB.getLastMessageBody();
					lastMessageTime = cacheFriendDB.getLastMessageTime();
					// The preview's sender name comes from the member table. It is null when that
					// table does not exist, and empty when the member is not in it.
					lastMessageUserName = getUserNameInGroupMemberTable(groupId, cacheFriendDB.getId());
				} else {
					if (lastMessageDB != null) {
						lastMessageBody = lastMessageDB.getLastMessageBody();
						lastMessageTime = lastMessageDB.getLastMessageTime();
						lastMessageUserName = getUserNameInGroupMemberTable(groupId, lastMessageDB.getId());
					}
				}
				ContentValues cv = new ContentValues();
				cv.put(GROUP_NO_READ_COUNT, noReadCount);
				cv.put(GROUP_LAST_MSG, lastMessageBody);
				cv.put(GROUP_LAST_MSG_TIME, lastMessageTime);
				cv.put(GROUP_LAST_MSG_USER_NAME, lastMessageUserName);
				SQLiteDatabase db = getWritableDatabase();
				db.update(tableName, cv, "group_id = ?", new String[] { String.valueOf(groupId) });
				// 更新Profile中保存的群最后一条消息
				String groupName = getGroupNameFromGroupId(groupId);
				// The Profile preview is the group name in brackets followed by the body. For
				// example, group "Team" with body "hi" gives "[Team]hi".
				Profile.setGroupManagerLastMsgContent("[" + groupName + "]" + lastMessageBody);
				Profile.setGroupLastMsg("[" + groupName + "]" + lastMessageBody);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when the group list table is missing, and an empty string when the group has no
	 * row.
	 */
	public String getGroupNameFromGroupId(String groupId) {
		synchronized (mGroupLock) {
			String groupName = "";
			String groupTableName = getGroupListTableName();
			if (isTableExists(groupTableName)) {
				SQLiteDatabase db = getWritableDatabase();
				Cursor c = db.query(groupTableName, null, "group_id = ?",
						new String[] { String.valueOf(groupId) }, null, null, null);
				if (c.moveToNext()) {
					GroupItemDatabaseBean bean = cursorToGroupItem(c);
					groupName = bean.getmGroupName();
				}
				if (!c.isClosed()) {
					c.close();
				}
				return groupName;
			}
			return null;
		}
	}

	public void updateFriendLastMessageTime() {
	}

	/**
	 * 得到数据库中普通好友(前端的好友)
	 * 
	 * @param pageSize
	 * @param pageIndex
	 * @return 从第一页开始读取，0和1都是第一页
	 */
	public List<FriendDatabaseBean> quaryNormalFriendList(int pageSize,
			int pageIndex) {
		return quaryFriendList(FRIEND_FRIEND_TYPE + " = 1", pageSize, pageIndex);
	}

	/**
	 * 得到数据库中friendType为0的好友
	 * 
	 */
	public List<FriendDatabaseBean> quaryHeadFriendList(int pageSize,
			int pageIndex) {
		return quaryFriendList(FRIEND_FRIEND_TYPE + " = 0", pageSize, pageIndex);
	}

	/**
	 * 按照位置顺序得到自定义分組中的好友
	 * 
	 */
	public List<FriendDatabaseBean> quaryGridFriendList(int pageSize,
			int pageIndex) {
		synchronized (SQLiteDatabase.class) {
			return quaryFriendList(FRIEND_FRIEND_TYPE + " = 2", pageSize,
					pageIndex, FRIEND_POSITION);
		}
	}

	/**
	 * 從數據庫中查詢所有朋友列表
	 * 
	 */
	public List<FriendDatabaseBean> quaryAllFriendList() {
		return quaryFriendList(null, IMDatabaseManager.PAGE_SIZE_DEFAULT, 1);
	}

	/**
	 * 從數據庫中按首字母排序查詢所有朋友列表
	 * 
	 */
	public List<FriendDatabaseBean> quaryAllFriendListOrderByFirstEN() {
		return quaryFriendList(null, IMDatabaseManager.PAGE_SIZE_DEFAULT, 1, FRIEND_FIRST_EN);
	}

	/**
	 * 從數據庫中根據用戶名搜索朋友
	 * 
	 */
	public List<FriendDatabaseBean> quaryFriendsByUserName(String keyWords) {
		synchronized (SQLiteDatabase.class) {
			// 转义单引号，避免关键字破坏SQL语句
			return quaryFriendList(FRIEND_USER_NAME + " LIKE '%"
					+ String.valueOf(keyWords).replace("'", "''")
					+ "%'", IMDatabaseManager.PAGE_SIZE_DEFAULT, 1);
		}
	}

	/**
	 * 根据id查询好友
	 * 
	 */
	public FriendDatabaseBean quaryFriendByIdRZ(String userId) {
		synchronized (SQLiteDatabase.class) {
			// An exact-id lookup uses a bound argument. It returns the first match, or null when
			// there is none.
			List<FriendDatabaseBean> list = quaryFriendList(FRIEND_FRIENDID
					+ " = ?", new String[] { String.valueOf(userId) }, IMDatabaseManager.PAGE_SIZE_DEFAULT, 1, null);
			FriendDatabaseBean bean = null;
			if (list != null && list.size() >= 1) {
				bean = list.get(0);
			}
			return bean;
		}
	}

	public List<FriendDatabaseBean> quaryFriendsByPetName(String keyWords) {
		synchronized (SQLiteDatabase.class) {
			// 转义单引号，避免关键字破坏SQL语句
			return quaryFriendList(FRIEND_NICK_NAME + " LIKE '%"
					+ String.valueOf(keyWords).replace("'", "''")
					+ "%'", IMDatabaseManager.PAGE_SIZE_DEFAULT, 1);
		}
	}

	/**
	 * 根据where語句查詢朋友的列表
	 * 
	 * @param where
	 *            查询条件
	 * @param pageSize
	 *            分页大小
	 * @param pageIndex
	 *            第几页
	 */
	private List<FriendDatabaseBean> quaryFriendList(String where,
			int pageSize, int pageIndex) {
		synchronized (SQLiteDatabase.class) {
			return quaryFriendList(where, pageSize, pageIndex, null);
		}
	}

	private List<FriendDatabaseBean> quaryFriendList(String where,
			int pageSize, int pageIndex, String orderBy) {
		synchronized (SQLiteDatabase.class) {
			return quaryFriendList(where, null, pageSize, pageIndex, orderBy);
		}
	}

	private List<FriendDatabaseBean> quaryFriendList(String where,
			String[] whereArgs, int pageSize, int pageIndex, String orderBy) {
		synchronized (SQLiteDatabase.class) {
			// Pages start at 1, and 0 or a negative value is read as page 1.
			if (pageIndex <= 0) {
				pageIndex = 1;
			}
			List<FriendDatabaseBean> friendList = new ArrayList<FriendDatabaseBean>();
			friendList.clear();
			Cursor c = null;
			String tableName = getFriendsTableName();
			if (!isTableExists(tableName)) {
				return friendList;
			}
			String limitClause = "limit " + pageSize + " offset " + (pageIndex - 1)
					* pageSize;
			try {
				// With no order given, friends are sorted by lastMessageDate as text, ascending.
				if (TextUtils.isEmpty(orderBy)) {
					orderBy = FRIEND_LAST_MESSAGE_DATE;
				}
				SQLiteDatabase db = getWritableDatabase();
				c = db.query(tableName, null, where, whereArgs, null, null, orderBy);
				// A null cursor returns null, while a missing table returns an empty list, so
				// callers must handle both.
				if (c == null) {
					return null;
				}
				while (c.moveToNext()) {
					FriendDatabaseBean friend = cursorToFriendDatabaseBean(c);
					if (friendList != null) {
						friendList.add(friend);
					}
				}
				MyLog.e("查询好友表", where + "查询好友数 = " + c.getCount());
			} catch (SQLException e) {
				e.printStackTrace();
				return friendList;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return friendList;
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
			return friendList;
		}
	}

	/**
	 * 删除所有好友
	 * 
	 */
	public boolean deleteAllFriendList() {
		// Deletes the rows but keeps the table. It also returns true when the table does not
		// exist.
		synchronized (SQLiteDatabase.class) {
			boolean result = true;
			String tableName = getFriendsTableName();
			if (isTableExists(tableName)) {
				try {
					SQLiteDatabase db = getWritableDatabase();
					int count = db.delete(tableName, null, null);
					MyLog.e("删除本地已有好友", "删除好友 count = " + count);
				} catch (Exception e) {
					result = false;
				}
			}
			return result;
		}
	}

	/********************************* 消息相关接口 *************************************/

	/**
	 * 插入一条消息
	 * 
	 */
	public void insertMessage(DefaultMessageBean message) {
		// Creates the conversation table on first message. The name is quoted because it embeds
		// user ids.
		synchronized (SQLiteDatabase.class) {
			HeadBean hb = message.getmHeadBean();

			String tabName = getUserMessageTableName(hb);
			MyLog.e("插入消息", "表名 = " + tabName);
			if (!isTableExists(tabName)) {
				createUserMessageTable(tabName);
			}
			try {
				// The message index is read and the row inserted under the same lock, so callers
				// holding this lock get consecutive indexes in each table: the first message gets
				// 1, the next 2, and so on.
				ContentValues cv = MessageToContentValues(message);
				// the row's _id: updateMessagePlayed finds a message shown since by it
				message.setmId(String.valueOf(getWritableDatabase().insert(quoteIdentifier(tabName), null, cv)));
			} catch (SQLiteException e) {
				e.printStackTrace();
				MyLog.e("sql error", e.toString());
			}
		}
	}

	/**
	 * A message is read when it was sent by this user, or when its sender is the current talking
	 * id. With no open conversation, every incoming message is unread.
	 */
	private boolean checkIsReadState(DefaultMessageBean message) {
		boolean isRead = false;
		if (TextUtils.equals(message.getmHeadBean().getmFromUserId(),Profile.getUID())) {
			isRead = true;
		} else {
			if (IMDatabaseManager.getInstance().getmCurrentTalkingId() == null) {
				isRead = false;
			} else {
				if (TextUtils.equals(message.getmHeadBean().getmFromUserId(),IMDatabaseManager.getInstance().getmCurrentTalkingId())) {
					isRead = true;
				} else {
					isRead = false;
				}
			}
		}
		return isRead;
	}

	/**
	 * 删除某条消息
	 * 
	 */
	public void deleteMessage(DefaultMessageBean message) {
		synchronized (SQLiteDatabase.class) {
			HeadBean hb = message.getmHeadBean();
			String tabName = getUserMessageTableName(hb);
			if (isTableExists(tabName)) {
				try {
					SQLiteDatabase db = getWritableDatabase();
					// A message without a uuid cannot be matched, so nothing is deleted.
					if (!TextUtils.isEmpty(hb.getmUuid())) {
						db.delete(quoteIdentifier(tabName), "uuid = ?", new String[] { hb.getmUuid() });
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 清空某个消息表
	 * 
	 */
	public void deleteMessage(String userId) {
		// Drops the whole conversation table. The next insert for this peer creates it again, and
		// indexes restart at 1.
		synchronized (SQLiteDatabase.class) {
			String tabName = getUserMessageTableName(userId);
			if (isTableExists(tabName)) {
				try {
					SQLiteDatabase db = getWritableDatabase();
					db.execSQL("DROP table if exists " + quoteIdentifier(tabName));
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 更新一条消息的已读状态
	 */
	public void updateMessageReaded(DefaultMessageBean message) {
		// When the conversation table does not exist yet, it is created and this message is
		// inserted as already read.
		synchronized (SQLiteDatabase.class) {
			HeadBean hb = message.getmHeadBean();
			String tabName = getUserMessageTableName(hb);
			if (!isTableExists(tabName)) {
				createUserMessageTable(tabName);
				try {
					// The table was just created and is empty, so this is always 1.
					int messageIndex = getLastMessageIndex(hb) + 1;
					ContentValues cv = new ContentValues();
					cv.put(MESSAGE_MESSAGE_TYPE, hb.getmDataType());
					cv.put(MESSAGE_FROM, hb.getmFromUserId());
					cv.put(MESSAGE_TO, hb.getmSendToUserId());
					cv.put(MESSAGE_UUID, hb.getmUuid());
					if (hb.getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_IMAGE) {
						cv.put(MESSAGE_PATH, message.getmImagePath());
					} else if (hb.getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_RECORD) {
						cv.put(MESSAGE_PATH, message.getmImagePath());
					} else if (hb.getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_TEXT) {
						cv.put(MESSAGE_TEXT_MESSAGE, message.getmSendMessage());
					}
					cv.put(MESSAGE_INDEX, messageIndex);
					cv.put(MESSAGE_IS_READED, IMDatabaseManager.MESSAGE_IS_READED);
					cv.put(MESSAGE_SEND_STATE, HeadString.MessageSendState.MESSAGE_SEND_STATE_ING);
					cv.put(MESSAGE_IS_PLAYED, message.getmIsPlayed());
					SQLiteDatabase db = getWritableDatabase();
					db.insert(quoteIdentifier(getUserMessageTableName(hb)), null, cv);
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
			} else {
				try {
					ContentValues cv = new ContentValues();
					cv.put(MESSAGE_IS_READED, IMDatabaseManager.MESSAGE_IS_READED);
					SQLiteDatabase db = getWritableDatabase();
					db.update(quoteIdentifier(tabName), cv, "uuid = ?",
							new String[] { String.valueOf(hb.getmUuid()) });
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 将某个消息列表的所有消息设置为已读
	 */
	public void upadateMessageReaded(String userId) {
		// Marks every row of the conversation as read.
		synchronized (SQLiteDatabase.class) {
			try {
				String tabName = getUserMessageTableName(userId);
				if (isTableExists(tabName)) {
					ContentValues cv = new ContentValues();
					cv.put(MESSAGE_IS_READED, IMDatabaseManager.MESSAGE_IS_READED);
					getWritableDatabase().update(quoteIdentifier(tabName), cv, null, null);
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更新一条语音为播放过
	 */
	public void updateMessagePlayed(String friendId, String messageId) {
		synchronized (SQLiteDatabase.class) {
			try {
				String tabName = getUserMessageTableName(friendId);
				if (isTableExists(tabName)) {
					ContentValues cv = new ContentValues();
					cv.put(MESSAGE_IS_PLAYED, HeadString.DEFAULT_MESSAGE_STATE_PLAYED);
					SQLiteDatabase db = getWritableDatabase();
					// Played state is matched by _id, not by uuid.
					db.update(quoteIdentifier(tabName), cv, "_id = ?",
							new String[] { String.valueOf(messageId) });
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更新消息发送状态
	 * 
	 */
	public void updateMessageSendState(String friendId, String messageUuid, int messageSendState) {
		synchronized (SQLiteDatabase.class) {
			try {
				String tabName = getUserMessageTableName(friendId);
				if (isTableExists(tabName)) {
					ContentValues cv = new ContentValues();
					cv.put(MESSAGE_SEND_STATE, messageSendState);
					SQLiteDatabase db = getWritableDatabase();
					db.update(quoteIdentifier(tabName), cv, "uuid = ?",
							new String[] { String.valueOf(messageUuid) });
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更新消息发送状态和时间
	 * 
	 */
	public void updateMessageSendStateAndTime(String friendId,
			String messageUuid, String messageSendTime) {
		// Stores the given send time and puts the row back into state 0, the sending state.
		synchronized (SQLiteDatabase.class) {
			try {
				String tabName = getUserMessageTableName(friendId);
				if (isTableExists(tabName)) {
					ContentValues cv = new ContentValues();
					cv.put(MESSAGE_SEND_TITME, messageSendTime);
					cv.put(MESSAGE_SEND_STATE, HeadString.MessageSendState.MESSAGE_SEND_STATE_ING);
					SQLiteDatabase db = getWritableDatabase();
					db.update(quoteIdentifier(tabName), cv, "uuid = ?",
							new String[] { String.valueOf(messageUuid) });
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 查询处于发送中状态的消息
	 */
	public ArrayList<DefaultMessageBean> quaryMessageSending(String friendId) {
		// Returns null for an empty id or a missing table, and a list, possibly empty, otherwise.
		// State 0 selects messages still marked as sending.
		if (TextUtils.isEmpty(friendId)) {
			return null;
		}
		synchronized (SQLiteDatabase.class) {
			String tableName = getUserMessageTableName(friendId);
			ArrayList<DefaultMessageBean> list = null;
			Cursor cursor = null;
			if (isTableExists(tableName)) {
				try {
					SQLiteDatabase db = getWritableDatabase();
					list = new ArrayList<DefaultMessageBean>();
					String selection = MESSAGE_SEND_STATE + " = 0";
					cursor = db.query(quoteIdentifier(tableName), null, selection, null, null,
							null, null);
					if (cursor.getCount() > 0) {
						while (cursor.moveToNext()) {
							DefaultMessageBean msg = cursorToMessage(cursor);
							list.add(msg);
						}
					}
				} catch (SQLException e) {

				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
			}
			return list;
		}
	}

	/**
	 * 更新消息发送状态
	 * 
	 */
	public void refreshMessageSendState(
			ArrayList<DefaultMessageBean> messageList) {
		// All messages must belong to the same conversation, because the table name is taken from
		// the first one. Each row is matched by its uuid.
		if (messageList == null || messageList.size() <= 0) {
			return;
		}
		synchronized (IMDatabaseDB.class) {
			SQLiteDatabase db = null;
			try {
				db = getWritableDatabase();
				DefaultMessageBean firstMsg = messageList.get(0);
				if (db != null) {
					String tableName = getUserMessageTableName(firstMsg
							.getmHeadBean());
					db.beginTransaction();
					for (DefaultMessageBean msg : messageList) {
						ContentValues cv = new ContentValues();
						cv.put(MESSAGE_SEND_STATE, msg.getmSendState());
						db.update(quoteIdentifier(tableName), cv,
								MESSAGE_UUID + " = ?",
								new String[] { String.valueOf(msg.getmHeadBean().getmUuid()) });
					}
					db.setTransactionSuccessful();
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.endTransaction();
				}
			}
		}
	}

	/**
	 * Returns 0 when the friend table is missing or has no row for this id. Unlike the friend
	 * methods above, it takes no lock.
	 */
	public int quaryNoReadMessageCountByUserIdFromFriendTable(String friendId) {
		int count = 0;
		Cursor c = null;
		String tableName = getFriendsTableName();
		if (!isTableExists(tableName)) {
			return count;
		}
		try {
			SQLiteDatabase db = getWritableDatabase();
			c = db.query(tableName, null, "friendId = ?",
					new String[] { String.valueOf(friendId) }, null, null, null);
			if (c == null) {
				return count;
			}
			if (c.moveToFirst()) {
				count = c.getInt(c.getColumnIndex(FRIEND_UN_READED_SIZE));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return count;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return count;
	}

	/**
	 * 根据用户id查询未读msg相关信息用于更新朋友列表(单人消息列表)
	 */
	public FriendDatabaseBean quaryNoReadMessageCountByUserId(String userId) {
		// Unread means isReaded = 0. The count is the number of unread rows, and the preview is
		// the newest of them. Ordering is by the time column as text, so time strings must sort
		// correctly as text.
		Cursor c = null;
		FriendDatabaseBean cacheFriendDBBean = null;
		String tableName = getUserMessageTableName(userId);
		if (!isTableExists(tableName)) {
			return null;
		}
		try {
			DefaultMessageBean messageBean = null;
			SQLiteDatabase db = getWritableDatabase();
			c = db.query(quoteIdentifier(tableName), null, MESSAGE_IS_READED + " = 0", null,
					null, null, MESSAGE_TIME + " desc");
			if (c == null) {
				return null;
			}
			if (c.moveToFirst()) {
				messageBean = cursorToMessage(c);
				cacheFriendDBBean = new FriendDatabaseBean();
				// 这里面的Id相当于此消息发送方的Id在单对单中
				cacheFriendDBBean.setId(messageBean.getmHeadBean()
						.getmFromUserId());
				cacheFriendDBBean.setNoReadMessageCount(c.getCount());
				cacheFriendDBBean.setLastMessageTime(messageBean.getmHeadBean()
						.getmMessageTime());
				HeadBean hb = messageBean.getmHeadBean();
				// Photo (2) and record (3) messages show a localized label instead of a body.
				if (hb.getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_IMAGE) {
					cacheFriendDBBean.setLastMessageBody(IMApplication
							.getInstance().getResources()
							.getString(R.string.message_photo));
				} else if (hb.getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_RECORD) {
					cacheFriendDBBean.setLastMessageBody(IMApplication
							.getInstance().getResources()
							.getString(R.string.message_record));
				} else {
					cacheFriendDBBean.setLastMessageBody(messageBean
							.getmSendMessage());
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return cacheFriendDBBean;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return cacheFriendDBBean;
	}

	/**
	 * 根据用户id查询最后一条消息相关信息用于更新朋友列表(单人消息列表)
	 */
	public FriendDatabaseBean quaryLastMessageTimeByUserId(String userId) {
		Cursor c = null;
		FriendDatabaseBean cacheFriendDBBean = null;
		String tableName = getUserMessageTableName(userId);
		if (!isTableExists(tableName)) {
			return null;
		}
		try {
			DefaultMessageBean messageBean = null;
			SQLiteDatabase db = getWritableDatabase();
			c = db.query(quoteIdentifier(tableName), null, null, null, null, null, MESSAGE_TIME
					+ " desc");
			if (c == null) {
				return null;
			}
			if (c.moveToFirst()) {
				messageBean = cursorToMessage(c);
				cacheFriendDBBean = new FriendDatabaseBean();
				cacheFriendDBBean.setId(messageBean.getmHeadBean()
						.getmFromUserId());
				cacheFriendDBBean.setLastMessageTime(messageBean.getmHeadBean()
						.getmMessageTime());
				HeadBean hb = messageBean.getmHeadBean();
				if (hb.getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_IMAGE) {
					cacheFriendDBBean.setLastMessageBody(IMApplication
							.getInstance().getResources()
							.getString(R.string.message_photo));
				} else if (hb.getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_RECORD) {
					cacheFriendDBBean.setLastMessageBody(IMApplication
							.getInstance().getResources()
							.getString(R.string.message_record));
				} else {
					cacheFriendDBBean.setLastMessageBody(messageBean
							.getmSendMessage());
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return cacheFriendDBBean;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return cacheFriendDBBean;
	}

	/**
	 * 分页读取某个消息表中的消息信息
	 * 
	 * @param userId
	 *            对方id
	 * @param pageSize
	 *            页尺寸, 获取的消息数量
	 * @param pageIndex
	 *            当前页
	 */
	public List<DefaultMessageBean> quaryMessageList(String userId,
			int pageSize, int pageIndex) {
		// Returns null when the table is missing or a query fails, and a list, possibly empty,
		// otherwise. Rows come newest first by messageIndex.
		Cursor c = null;
		// A page index of 0 or below is treated as the first page.
		if (pageIndex <= 0) {
			pageIndex = 1;
		}
		List<DefaultMessageBean> messageList = new ArrayList<DefaultMessageBean>();
		String tableName = getUserMessageTableName(userId);
		Log.e("查询消息", "表名 = " + tableName + " ---用户名" + userId);
		if (!isTableExists(tableName)) {
			return null;
		}
		try {
			int startIndex = (pageIndex - 1) * pageSize;
			String sqlStr = "select * from " + quoteIdentifier(tableName)
					+ " order by messageIndex desc limit ?,?";
			c = getWritableDatabase().rawQuery(sqlStr,
					new String[] { String.valueOf(startIndex),
							String.valueOf(pageSize) });
			if (c != null) {
				messageList = new ArrayList<DefaultMessageBean>();
			}
			while (c.moveToNext()) {
				DefaultMessageBean message = cursorToMessage(c);
				if (messageList != null) {
					messageList.add(message);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			messageList = null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			messageList = null;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return messageList;
	}

	/********************************** SQL *****************************************/

	// 检查数据中是否存在某个表
	private boolean isTableExists(String tableName) {
		// Compares tbl_name against the exact string, so the name passed must be built the same
		// way as at creation. DISTINCT collapses the rows that indexes add for the same table.
		synchronized (SQLiteDatabase.class) {
			SQLiteDatabase db = getWritableDatabase();
			Cursor cursor = db
					.rawQuery(
							"select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
							new String[] { tableName });
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.close();
					return true;
				}
				cursor.close();
			}
			return false;
		}
	}

	/**
	 * Scans every row for the largest messageIndex rather than reading only the first row. It
	 * returns 0 when the table is missing, empty or unreadable, so the next message gets index 1.
	 */
	private int getLastMessageIndex(HeadBean hb) {
		int index = 0;
		try {
			String tableName = getUserMessageTableName(hb);
			if (!isTableExists(tableName)) {
				return 0;
			}
			Cursor c = getWritableDatabase().query(quoteIdentifier(tableName), null, null, null,
					null, null, MESSAGE_INDEX + " desc");
			if (c != null) {
				while (c.moveToNext()) {
					int messageIndex = c.getInt(c
							.getColumnIndex(MESSAGE_INDEX));
					if (messageIndex > index) {
						index = messageIndex;
					}
				}
				if (!c.isClosed()) {
					c.close();
				}
			}
		} catch (Exception e) {
		}
		return index;
	}

	/* ----------------------------- 群  start --------------------------- */

	private void createGroupListTable() {
		// Takes no lock itself, and callers are expected to hold mGroupLock.
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(getCreateGroupListTableSQL());
	}

	private void createGroupMemberListTable(String groupId) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(getCreateGroupMemberTableSQL(groupId));
	}

	/**
	 * 将群列表中的所有数据全部删除
	 */
	public void deleteGroupListTableAllData() {
		// Drops the group list table instead of deleting rows. The next getGroupList or
		// insertGroupList creates it again.
		synchronized (mGroupLock) {
			String groupTableName = getGroupListTableName();
			if (isTableExists(groupTableName)) {
				SQLiteDatabase db = getWritableDatabase();
				String sql = "DROP table if exists " + groupTableName;
				db.execSQL(sql);
			}
		}
	}

	/**
	 * 删除群成员列表
	 * 
	 */
	public void deleteGroupMemberTable(String groupId) {
		synchronized (mGroupLock) {
			String groupMemberTableName = getGroupMemberTableName(groupId);
			if (isTableExists(groupMemberTableName)) {
				SQLiteDatabase db = getWritableDatabase();
				String sql = "DROP table if exists " + quoteIdentifier(groupMemberTableName);
				db.execSQL(sql);
			}
		}
	}

	/**
	 * 删除群成员列表
	 */
	public void deleteGroupMemberTable(List<GroupItemDatabaseBean> groupList) {
		// Drops the member table of every listed group in one transaction.
		synchronized (mGroupLock) {
			try {
				SQLiteDatabase db = getWritableDatabase();
				db.beginTransaction();
				for (GroupItemDatabaseBean groupItem : groupList) {
					String groupMemberTableName = getGroupMemberTableName(groupItem.getmGroupId());
					if (isTableExists(groupMemberTableName)) {
						String sql = "DROP table if exists " + quoteIdentifier(groupMemberTableName);
						db.execSQL(sql);
					}
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 删除群消息表
	 * 
	 */
	public void deleteGroupMessageTable(String groupId) {
		synchronized (mGroupLock) {
			String groupMessageTableName = getUserMessageTableName(HeadBean.getLocalGroupIdFromGroupId(groupId));
			if (isTableExists(groupMessageTableName)) {
				SQLiteDatabase db = getWritableDatabase();
				String sql = "DROP table if exists " + quoteIdentifier(groupMessageTableName);
				db.execSQL(sql);
			}
		}
	}

	/**
	 * 得到全部群列表
	 * 
	 */
	public List<GroupItemDatabaseBean> getGroupList() {
		// Creates the table if needed, so the result is an empty list rather than null. Groups
		// come sorted by last message time as text, newest first.
		synchronized (mGroupLock) {
			String groupTableName = getGroupListTableName();
			if (!isTableExists(groupTableName)) {
				createGroupListTable();
			}
			List<GroupItemDatabaseBean> groupDBaseBeanList = new ArrayList<GroupItemDatabaseBean>();
			SQLiteDatabase db = getWritableDatabase();
			Cursor c = db.query(groupTableName, null, null, null, null, null,
					GROUP_LAST_MSG_TIME + " DESC");
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					GroupItemDatabaseBean bean = cursorToGroupItem(c);
					groupDBaseBeanList.add(bean);
				}
			}
			if (!c.isClosed()) {
				c.close();
			}
			return groupDBaseBeanList;
		}
	}

	/**
	 * 得到单个群信息
	 */
	public GroupItemDatabaseBean getGroupInformation(String groupId) {
		// group_id is the primary key, so at most one row matches. It returns null when none does.
		synchronized (mGroupLock) {
			GroupItemDatabaseBean bean = null;
			String groupTableName = getGroupListTableName();
			if (!isTableExists(groupTableName)) {
				createGroupListTable();
			}
			try {
				SQLiteDatabase db = getWritableDatabase();
				Cursor c = db.query(groupTableName, null, GROUP_ID + " = ?",
						new String[] { String.valueOf(groupId) }, null, null,
						GROUP_LAST_MSG_TIME + " DESC");
				if (c.getCount() > 0) {
					while (c.moveToNext()) {
						bean = cursorToGroupItem(c);
					}
				}
				if (!c.isClosed()) {
					c.close();
				}
			} catch (Exception e) {
				Log.i("sql exception ", "sql exception = "
						+ e.toString());
			}
			return bean;
		}
	}

	/**
	 * Creates the member table if needed and leaves out members flagged as deleted.
	 */
	public List<GroupMemberDatabaseBean> getGroupMemberList(String groupId) {
		synchronized (mGroupLock) {
			String groupMemberTableName = getGroupMemberTableName(groupId);
			if (!isTableExists(groupMemberTableName)) {
				createGroupMemberListTable(groupId);
			}
			List<GroupMemberDatabaseBean> groupMemberDBaseBeanList = new ArrayList<GroupMemberDatabaseBean>();
			SQLiteDatabase db = getWritableDatabase();
			Cursor c = db.query(quoteIdentifier(groupMemberTableName), null,
					GROUP_MEMBER_IS_DELETED + " = 0", null, null, null, null);
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					GroupMemberDatabaseBean bean = cursorToGroupMemberDatabaseItemBean(c);
					groupMemberDBaseBeanList.add(bean);
				}
			}
			if (!c.isClosed()) {
				c.close();
			}
			return groupMemberDBaseBeanList;
		}
	}

	/**
	 * 得到群成员列表（包括被删除的成员）
	 */
	public List<GroupMemberDatabaseBean> getGroupMemberListAll(String groupId) {
		// Same as getGroupMemberList, but includes members flagged as deleted.
		synchronized (mGroupLock) {
			String groupMemberTableName = getGroupMemberTableName(groupId);
			if (!isTableExists(groupMemberTableName)) {
				createGroupMemberListTable(groupId);
			}
			List<GroupMemberDatabaseBean> groupMemberDBaseBeanList = new ArrayList<GroupMemberDatabaseBean>();
			SQLiteDatabase db = getWritableDatabase();
			Cursor c = db.query(quoteIdentifier(groupMemberTableName), null, null, null, null,
					null, null);
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					GroupMemberDatabaseBean bean = cursorToGroupMemberDatabaseItemBean(c);
					groupMemberDBaseBeanList.add(bean);
				}
			}
			if (!c.isClosed()) {
				c.close();
			}
			return groupMemberDBaseBeanList;
		}
	}

	/**
	 * 将指定群成员标记为已删除
	 * 
	 */
	public void deleteGroupMember(String groupId, String memberId) {
		// Soft delete: the row stays, so getUserNameInGroupMemberTable can still name a removed
		// member in previews.
		synchronized (mGroupLock) {
			String groupMemberTableName = getGroupMemberTableName(groupId);
			if (isTableExists(groupMemberTableName)) {
				SQLiteDatabase db = getWritableDatabase();
				ContentValues cv = new ContentValues();
				cv.put(GROUP_MEMBER_IS_DELETED, GroupMemberDatabaseBean.IS_DELETE_YES);
				db.update(quoteIdentifier(groupMemberTableName), cv,
						GROUP_MEMBER_ID + " = ?", new String[] { String.valueOf(memberId) });
			}
		}
	}

	/**
	 * 根据用户ID取得该Id在本地该群中设置的昵称
	 */
	public String getUserNameInGroupMemberTable(String groupId, String userId) {
		// Returns null when the member table is missing, and an empty string when the member is
		// not found.
		synchronized (mGroupLock) {
			String userName = "";
			String groupMemberTableName = getGroupMemberTableName(groupId);
			if (isTableExists(groupMemberTableName)) {
				SQLiteDatabase db = getWritableDatabase();
				Cursor c = db.query(quoteIdentifier(groupMemberTableName), null,
						GROUP_MEMBER_ID + " = ?", new String[] { String.valueOf(userId) },
						null, null, null);
				if (c.moveToNext()) {
					GroupMemberDatabaseBean bean = cursorToGroupMemberDatabaseItemBean(c);
					userName = bean.getPetName();
				}
				if (!c.isClosed()) {
					c.close();
				}
				return userName;
			}
			return null;
		}
	}

	/**
	 * 插入群列表
	 * 
	 */
	public int insertGroupList(List<GroupItemDatabaseBean> groupList) {
		// replace overwrites rows with the same group_id. The count is the number of items
		// processed, not the rows changed.
		int successCount = 0;
		String groupTableName = getGroupListTableName();
		if (!isTableExists(groupTableName)) {
			createGroupListTable();
		}
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			db.beginTransaction();
			for (GroupItemDatabaseBean groupItem : groupList) {
				cv = groupItemDatabaseBeanToContentValues(groupItem);
				db.replace(groupTableName, null, cv);
				successCount++;
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
		}
		return successCount;
	}

	/**
	 * 删除群列表
	 * 
	 */
	public int deleteGroupItemList(List<GroupItemDatabaseBean> groupList) {
		// The count is the number of deletes issued, including ids that matched no row.
		int successCount = 0;
		String groupTableName = getGroupListTableName();
		if (!isTableExists(groupTableName)) {
			return successCount;
		}
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			db.beginTransaction();
			for (GroupItemDatabaseBean groupItem : groupList) {
				db.delete(groupTableName, GROUP_ID + " = ?",
						new String[] { String.valueOf(groupItem.getmGroupId()) });
				successCount++;
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
		}
		return successCount;
	}

	/**
	 * 更新群列表（使用更新方法,传入contentvalues方式传递）
	 * 
	 */
	public void updateGroupInfoInGroupListTable(String groupId,
			ContentValues cv) {
		// The caller's ContentValues must use the group list column names.
		String groupTableName = getGroupListTableName();
		if (isTableExists(groupTableName)) {
			SQLiteDatabase db = getWritableDatabase();
			db.update(groupTableName, cv, GROUP_ID + " = ?",
					new String[] { String.valueOf(groupId) });
		}
	}

	/**
	 * 更新群名称
	 * 
	 */
	public void updateGroupName(String groupId, String newGroupName) {
		synchronized (mGroupLock) {
			String groupTableName = getGroupListTableName();
			if (isTableExists(groupTableName)) {
				SQLiteDatabase db = getWritableDatabase();
				ContentValues cv = new ContentValues();
				cv.put(GROUP_NAME, newGroupName);
				cv.put(GROUP_IS_NAMED, GroupItemDatabaseBean.IS_NAMED_YES);
				db.update(groupTableName, cv, GROUP_ID + " = ?",
						new String[] { String.valueOf(groupId) });
			}
		}
	}

	/**
	 * 更新某一群是否接收消息的选项
	 * 
	 */
	public void updateGroupIsNotifyMsg(String groupId, int notifyState) {
		synchronized (mGroupLock) {
			String groupTableName = getGroupListTableName();
			if (isTableExists(groupTableName)) {
				SQLiteDatabase db = getWritableDatabase();
				ContentValues cv = new ContentValues();
				cv.put(GROUP_IS_NOTIFY, notifyState);
				db.update(groupTableName, cv, GROUP_ID + " = ?",
						new String[] { String.valueOf(groupId) });
			}
		}
	}

	/**
	 * 得到某一群是否接收消息
	 * 
	 */
	public int getGroupIsNotifyMsg(String groupId) {
		synchronized (mGroupLock) {
			// A group is treated as notifying (1) when the table or its row is missing.
			int state = 1;
			String groupTableName = getGroupListTableName();
			if (isTableExists(groupTableName)) {
				SQLiteDatabase db = getWritableDatabase();
				Cursor c = db.query(groupTableName, null, GROUP_ID + " = ?",
						new String[] { String.valueOf(groupId) }, null, null, null);
				if (c.moveToNext()) {
					GroupItemDatabaseBean bean = cursorToGroupItem(c);
					state = bean.getmIsNotify();
				}
				if (!c.isClosed()) {
					c.close();
				}
			}
			return state;
		}
	}

	/**
	 * 更新群列表
	 * 
	 */
	public void updateGroupInfoInGroupListTable(
			List<GroupItemDatabaseBean> groupItemList) {
		// When the table is missing, this call only creates it and writes none of the items.
		// Otherwise each item replaces the row with the same group_id.
		synchronized (mGroupLock) {
			String groupTableName = getGroupListTableName();
			if (!isTableExists(groupTableName)) {
				createGroupListTable();
			} else {
				try {
					SQLiteDatabase db = getWritableDatabase();
					ContentValues cv = new ContentValues();
					db.beginTransaction();
					for (GroupItemDatabaseBean groupItemBean : groupItemList) {
						cv = groupItemDatabaseBeanToContentValues(groupItemBean);
						db.replace(groupTableName, null, cv);
					}
					db.setTransactionSuccessful();
					db.endTransaction();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 更新插入群成员
	 * 
	 */
	public void updateOrInsertGroupMembersList(String groupId,
			List<GroupMemberDatabaseBean> groupMemberDBList) {
		// Creates the member table if needed. Each member replaces the row with the same
		// member_id.
		synchronized (mGroupLock) {
			String groupMemberTableName = getGroupMemberTableName(groupId);
			if (!isTableExists(groupMemberTableName)) {
				createGroupMemberListTable(groupId);
			}
			try {
				SQLiteDatabase db = getWritableDatabase();
				ContentValues cv = new ContentValues();
				db.beginTransaction();
				for (GroupMemberDatabaseBean memberItemBean : groupMemberDBList) {
					cv = groupMemberDatabaseBeanToContentValues(memberItemBean);
					db.replace(quoteIdentifier(groupMemberTableName), null, cv);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
			}
		}
	}

	/* ----------------------------- 群  end --------------------------- */

	/********************************** SQL语句 *****************************************/

	private String getCreateFriendTableSQL() {
		// pictureUrl 表示头像地址，为版本2新增的列
		return "CREATE TABLE IF NOT EXISTS "
				+ getFriendsTableName()
				+ " ("
				+ FRIEND_FRIENDID
				+ " TEXT PRIMARY KEY NOT NULL,"
				+ FRIEND_FRIEND_TYPE
				+ " INTEGER,"
				+ FRIEND_POSITION
				+ " INTEGER,"
				+ FRIEND_USER_NAME
				+ " TEXT,"
				+ FRIEND_NICK_NAME
				+ " TEXT,"
				+ FRIEND_FIRST_EN
				+ " TEXT,"
				+ FRIEND_SEX
				+ " TEXT,"
				+ FRIEND_PICTURE
				+ " TEXT,"
				+ FRIEND_PICTURE_DOMAIN
				+ " TEXT,"
				+ FRIEND_LAST_MESSAGE_DATE
				+ " TEXT,"
				+ FRIEND_LAST_MESSAGE_BODY
				+ " TEXT,"
				+ FRIEND_UN_READED_SIZE
				+ " INTEGER, "
				+ FRIEND_PICTURE_URL
				+ " TEXT"
				+ ");";
	}

	/**
	 * _id INTEGER PRIMARY KEY is the rowid, assigned on insert. sendState 0 marks a message still
	 * being sent.
	 */
	private String getCreateUserMessageTableSQL(String tableName) {
		// 发送状态sendState为0表示处于正在发送的情况
		// 发送时间msgSendTime表示本条消息发送时间
		return "CREATE TABLE IF NOT EXISTS "
				+ quoteIdentifier(tableName)
				+ " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ MESSAGE_METHOD
				+ " TEXT,"
				+ MESSAGE_MESSAGE_TYPE
				+ " INTEGER,"
				+ MESSAGE_FROM
				+ " TEXT,"
				+ MESSAGE_TO
				+ " TEXT,"
				+ MESSAGE_TIME
				+ " TEXT,"
				+ MESSAGE_UUID
				+ " TEXT,"
				+ MESSAGE_TEXT_MESSAGE
				+ " TEXT,"
				+ MESSAGE_PATH
				+ " TEXT,"
				+ MESSAGE_INDEX
				+ " INTEGER,"
				+ MESSAGE_IS_READED
				+ " TEXT,"
				+ MESSAGE_IS_PLAYED
				+ " INTEGER,"
				+ MESSAGE_SEND_STATE
				+ " INTEGER,"
				+ MESSAGE_SEND_TITME
				+ " TEXT" 
				+ ");";
	}

	/**
	 * 群成员表
	 */
	private String getCreateGroupMemberTableSQL(String groupId) {
		String tableName = getGroupMemberTableName(groupId);
		return "CREATE TABLE IF NOT EXISTS "
				+ quoteIdentifier(tableName)
				+ " ("
				+ GROUP_MEMBER_ID
				+ " TEXT PRIMARY KEY,"
				+ GROUP_MEMBER_NAME
				+ " TEXT,"
				+ GROUP_MEMBER_IS_DELETED
				+ " TEXT," 
				+ GROUP_MEMBER_PICTURE
				+ " TEXT"
				+ ");";
	}

	/**
	 * 用户所在的群的列表
	 */
	private String getCreateGroupListTableSQL() {
		String tableName = getGroupListTableName();
		return "CREATE TABLE IF NOT EXISTS "
				+ tableName + " (" + GROUP_ID
				+ " TEXT PRIMARY KEY," + GROUP_HOST_ID + " TEXT,"
				+ GROUP_NAME + " TEXT," + GROUP_IS_NAMED
				+ " TEXT," + GROUP_IS_NOTIFY + " INTEGER,"
				+ GROUP_IS_SHOW_NICKNAME + " INTEGER ," + GROUP_NO_READ_COUNT
				+ " TEXT," + GROUP_LAST_MSG + " TEXT,"
				+ GROUP_LAST_MSG_USER_NAME + " TEXT," + GROUP_LAST_MSG_TIME
				+ " TEXT" 
				+ ");";
	}

	/**
	 * Picks the peer whose conversation table holds this message. A sent message is filed under
	 * the receiver. A received message is filed under the sender, or under the receiver when it is
	 * a group message. Group operations are filed under the receiver. For example, with UID "u1"
	 * and a received single message from "u2", the name is "MessageTable_u1_u2". An unrecognised
	 * method leaves the name empty, which gives "MessageTable_u1_".
	 */
	private String getUserMessageTableName(HeadBean hb) {
		String name = "";
		if (TextUtils.equals(hb.getmMethod(), "sendMsg")) {
			name = hb.getmSendToUserId();
		} else if (TextUtils.equals(hb.getmMethod(), "receMsg")) {
			if (TextUtils.equals(hb.getmMessageType(), "group")) {
				name = hb.getmSendToUserId();
			} else {
				name = hb.getmFromUserId();
			}
		} else if (TextUtils.equals(hb.getmMethod(), "modGroupName")
				| TextUtils.equals(hb.getmMethod(), "addGroup")
				| TextUtils.equals(hb.getmMethod(), "exitGroup")
				| TextUtils.equals(hb.getmMethod(), "addMember")) {
			name = hb.getmSendToUserId();
		}
		// Group ids are turned into their local form here. The String overload takes the id as
		// given, so a caller of that overload must pass the local group id to reach the same
		// table.
		if (TextUtils.equals(hb.getmMessageType(), "group")) {
			name = HeadBean.getLocalGroupIdFromGroupId(name);
		}
		// Message tables are keyed by Profile.getUID(), while the friend and group tables are
		// keyed by Profile.getUserName(). Each account therefore has its own set of tables.
		return TABLE_NAME_MESSAGE_BASE + Profile.getUID() + "_" + name;
	}

	private String getUserMessageTableName(String userId) {
		return TABLE_NAME_MESSAGE_BASE + Profile.getUID() + "_"
				+ userId;
	}

	private static String getFriendsTableName() {
		return TABLE_NAME_FRIEND_BASE + Profile.getUserName();
	}

	private static String getGroupListTableName() {
		return TABLE_NAME_GROUP_BASE + Profile.getUserName();
	}

	private static String getGroupMemberTableName(String groupId) {
		return TABLE_NAME_GROUP_MEMBER_BASE + Profile.getUserName() + "_"
				+ groupId;
	}

	/**
	 * Table names embed user and group ids, so they are wrapped in double quotes with inner quotes
	 * doubled. For example, a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Builds the row for a message. Data types 2 and 3 store the file path, type 1 stores the
	 * text, and any other type stores neither.
	 */
	private ContentValues MessageToContentValues(DefaultMessageBean message) {
		HeadBean hb = message.getmHeadBean();
		int messageReadState = IMDatabaseManager.MESSAGE_IS_NO_READ;
		// A message counts as read when it is one's own, or when it comes from the conversation
		// that is currently open.
		if (checkIsReadState(message)) {
			messageReadState = IMDatabaseManager.MESSAGE_IS_READED;
		}
		int messageIndex = getLastMessageIndex(hb) + 1;
		ContentValues cv = new ContentValues();
		cv.put(MESSAGE_METHOD, hb.getmMethod());
		cv.put(MESSAGE_MESSAGE_TYPE, hb.getmDataType());
		cv.put(MESSAGE_FROM, hb.getmFromUserId());
		cv.put(MESSAGE_TO, hb.getmSendToUserId());
		cv.put(MESSAGE_TIME, hb.getmMessageTime());
		cv.put(MESSAGE_UUID, hb.getmUuid());
		if (hb.getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_IMAGE) {
			cv.put(MESSAGE_PATH, message.getmImagePath());
		} else if (hb.getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_RECORD) {
			cv.put(MESSAGE_PATH, message.getmImagePath());
		} else if (hb.getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_TEXT) {
			cv.put(MESSAGE_TEXT_MESSAGE, message.getmSendMessage());
		}
		cv.put(MESSAGE_INDEX, messageIndex);
		cv.put(MESSAGE_IS_READED, messageReadState);
		cv.put(MESSAGE_SEND_STATE, message.getmSendState());
		cv.put(MESSAGE_SEND_TITME, message.getmSendTime());
		cv.put(MESSAGE_IS_PLAYED, message.getmIsPlayed());
		return cv;
	}

	/**
	 * The inverse of MessageToContentValues. Only types 1, 2 and 3 get a body back, so any other
	 * type returns with neither a path nor text set.
	 */
	private DefaultMessageBean cursorToMessage(Cursor cursor) {
		DefaultMessageBean message = new DefaultMessageBean();
		HeadBean hb = new HeadBean();
		hb.setmDataType(cursor.getInt(cursor.getColumnIndex(MESSAGE_MESSAGE_TYPE)));
		hb.setmFromUserId(cursor.getString(cursor.getColumnIndex(MESSAGE_FROM)));
		hb.setmMessageTime(cursor.getString(cursor.getColumnIndex(MESSAGE_TIME)));
		hb.setmMethod(cursor.getString(cursor.getColumnIndex(MESSAGE_METHOD)));
		hb.setmSendToUserId(cursor.getString(cursor.getColumnIndex(MESSAGE_TO)));
		hb.setmUuid(cursor.getString(cursor.getColumnIndex(MESSAGE_UUID)));
		message.setmHeadBean(hb);
		message.setmId(cursor.getString(cursor.getColumnIndex("_id")));
		if (hb.getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_IMAGE) {
			message.setmImagePath(cursor.getString(cursor
					.getColumnIndex(MESSAGE_PATH)));
		} else if (hb.getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_RECORD) {
			message.setmImagePath(cursor.getString(cursor
					.getColumnIndex(MESSAGE_PATH)));
		} else if (hb.getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_TEXT) {
			message.setmSendMessage(cursor.getString(cursor
					.getColumnIndex(MESSAGE_TEXT_MESSAGE)));
		}
		message.setmIsPlayed(cursor.getInt(cursor
				.getColumnIndex(MESSAGE_IS_PLAYED)));
		message.setmSendState(cursor.getInt(cursor
				.getColumnIndex(MESSAGE_SEND_STATE)));
		message.setmSendTime(cursor.getString(cursor
				.getColumnIndex(MESSAGE_SEND_TITME)));
		return message;
	}

	/**
	 * 用指定列将值从Cursor中取出，放到FriendDatabaseBean中
	 * 
	 */
	private FriendDatabaseBean cursorToFriendDatabaseBean(Cursor cursor) {
		FriendDatabaseBean friendBean = new FriendDatabaseBean();
		int index = cursor.getColumnIndex(FRIEND_FIRST_EN);
		friendBean.setFirstEn(cursor.getString(index));
		friendBean.setFriendType(cursor.getInt(cursor
				.getColumnIndex(FRIEND_FRIEND_TYPE)));
		friendBean.setId(cursor.getString(cursor
				.getColumnIndex(FRIEND_FRIENDID)));
		friendBean.setLastMessageTime(cursor.getString(cursor
				.getColumnIndex(FRIEND_LAST_MESSAGE_DATE)));
		friendBean.setLocation(cursor.getInt(cursor
				.getColumnIndex(FRIEND_POSITION)));
		friendBean.setNoReadMessageCount(cursor.getInt(cursor
				.getColumnIndex(FRIEND_UN_READED_SIZE)));
		friendBean.setPetName(cursor.getString(cursor
				.getColumnIndex(FRIEND_NICK_NAME)));
		friendBean.setPictureUrl(cursor.getString(cursor
				.getColumnIndex(FRIEND_PICTURE_URL)));
		friendBean.setSex(cursor.getString(cursor.getColumnIndex(FRIEND_SEX)));
		friendBean.setUserName(cursor.getString(cursor
				.getColumnIndex(FRIEND_USER_NAME)));
		friendBean.setLastMessageBody(cursor.getString(cursor
				.getColumnIndex(FRIEND_LAST_MESSAGE_BODY)));

		return friendBean;
	}

	/**
	 * 將某一朋友相关信息存入到ContentValues对象中
	 * 
	 */
	private ContentValues friendBeanToContentValues(FriendDatabaseBean friendBean) {
		ContentValues cv = new ContentValues();
		cv.put(FRIEND_FIRST_EN, friendBean.getFirstEn());
		cv.put(FRIEND_FRIENDID, friendBean.getId());
		cv.put(FRIEND_FRIEND_TYPE, friendBean.getFriendType());
		cv.put(FRIEND_LAST_MESSAGE_DATE, friendBean.getLastMessageTime());
		cv.put(FRIEND_NICK_NAME, friendBean.getPetName());
		cv.put(FRIEND_PICTURE_URL, friendBean.getPictureUrl());
		cv.put(FRIEND_POSITION, friendBean.getLocation());
		cv.put(FRIEND_SEX, friendBean.getSex());
		cv.put(FRIEND_UN_READED_SIZE, friendBean.getNoReadMessageCount());
		cv.put(FRIEND_USER_NAME, friendBean.getUserName());
		cv.put(FRIEND_LAST_MESSAGE_BODY, friendBean.getLastMessageBody());
		return cv;
	}

	/**
	 * Maps one group list row back to a bean. The column names must match
	 * getCreateGroupListTableSQL.
	 */
	private GroupItemDatabaseBean cursorToGroupItem(Cursor cursor) {
		GroupItemDatabaseBean bean = new GroupItemDatabaseBean();
		bean.setmGroupId(cursor.getString(cursor.getColumnIndex(GROUP_ID)));
		bean.setmGroupHostId(cursor
				.getString(cursor.getColumnIndex(GROUP_HOST_ID)));
		bean.setmGroupName(cursor.getString(cursor.getColumnIndex(GROUP_NAME)));
		bean.setmIsName(cursor.getString(cursor.getColumnIndex(GROUP_IS_NAMED)));
		bean.setmIsNotify(cursor.getInt(cursor
				.getColumnIndex(GROUP_IS_NOTIFY)));
		bean.setmIsShowNickName(cursor.getInt(cursor
				.getColumnIndex(GROUP_IS_SHOW_NICKNAME)));
		bean.setmLastMsgContent(cursor.getString(cursor
				.getColumnIndex(GROUP_LAST_MSG)));
		bean.setmLastMsgTime(cursor.getString(cursor
				.getColumnIndex(GROUP_LAST_MSG_TIME)));
		bean.setmLastMesUserName(cursor.getString(cursor
				.getColumnIndex(GROUP_LAST_MSG_USER_NAME)));
		bean.setmNoReadCount(cursor.getInt(cursor
				.getColumnIndex(GROUP_NO_READ_COUNT)));
		return bean;
	}

	private ContentValues groupItemDatabaseBeanToContentValues(
			GroupItemDatabaseBean bean) {
		ContentValues cv = new ContentValues();
		cv.put(GROUP_ID, bean.getmGroupId());
		cv.put(GROUP_HOST_ID, bean.getmGroupHostId());
		cv.put(GROUP_NAME, bean.getmGroupName());
		cv.put(GROUP_IS_NAMED, bean.getmIsName());
		cv.put(GROUP_IS_NOTIFY, bean.getmIsNotify());
		cv.put(GROUP_IS_SHOW_NICKNAME, bean.getmIsShowNickName());
		cv.put(GROUP_LAST_MSG, bean.getmLastMsgContent());
		cv.put(GROUP_LAST_MSG_TIME, bean.getmLastMsgTime());
		cv.put(GROUP_LAST_MSG_USER_NAME, bean.getmLastMesUserName());
		cv.put(GROUP_NO_READ_COUNT, bean.getmNoReadCount());
		return cv;
	}

	private GroupMemberDatabaseBean cursorToGroupMemberDatabaseItemBean(
			Cursor cursor) {
		GroupMemberDatabaseBean item = new GroupMemberDatabaseBean();
		item.setUserID(cursor.getString(cursor.getColumnIndex(GROUP_MEMBER_ID)));
		item.setIsDelete(cursor.getInt(cursor
				.getColumnIndex(GROUP_MEMBER_IS_DELETED)));
		item.setPetName(cursor.getString(cursor
				.getColumnIndex(GROUP_MEMBER_NAME)));
		item.setPictureUrl(cursor.getString(cursor
				.getColumnIndex(GROUP_MEMBER_PICTURE)));
		return item;
	}

	private ContentValues groupMemberDatabaseBeanToContentValues(
			GroupMemberDatabaseBean memberDBBean) {
		ContentValues cv = new ContentValues();
		cv.put(GROUP_MEMBER_ID, memberDBBean.getUserID());
		cv.put(GROUP_MEMBER_IS_DELETED, memberDBBean.getIsDelete());
		cv.put(GROUP_MEMBER_NAME, memberDBBean.getPetName());
		cv.put(GROUP_MEMBER_PICTURE, memberDBBean.getPictureUrl());

		return cv;
	}
}
