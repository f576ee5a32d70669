/*
 * Describes one group chat row as stored locally: name, naming flag, id, host id, last message
 * details, unread count and two per-group switches. Plain getters and setters move the values.
 * createGroupDBItem builds a fresh row from a server group item with default values filled in.
 */
package com.torvano.im.data;

import com.torvano.im.http.bean.GroupMemberItemBean;

public class GroupItemDatabaseBean {
	
	/**
	 * Yes is 0 here, so an int field left at its default reads as notifications on.
	 */
	public static final int IS_NOTIFY_YES = 0; 
	public static final int IS_NOTIFY_NO = 1; 
	
	/**
	 * As with notify, 0 means yes, so a default instance shows member nicknames.
	 */
	public static final int IS_SHOW_NICK_NO = 1; 
	public static final int IS_SHOW_NICK_YES = 0; 
	
	/**
	 * Stored as strings, so compare with equals, not ==; "2" marks a name taken from the members.
	 */
	public static final String IS_NAMED_YES= "1"; 
	public static final String IS_NAMED_NO= "2"; 	// 默认群名从群成员取
	
	private String mGroupName;
	// 群名是指定还是默认群名从群成员取
	private String mIsName;
	
	private String mGroupId;
	private String mGroupHostId;
	private String mLastMsgContent;
	private String mLastMsgTime;
	
	private String mLastMesUserName;
	
	private int mNoReadCount;
	
	// 消息是否提醒
	private int mIsNotify;
	// 是否展示群成员昵称
	private int mIsShowNickName;

	public String getmGroupName() {
		return mGroupName;
	}

	public void setmGroupName(String mGroupName) {
		this.mGroupName = mGroupName;
	}

	public String getmIsName() {
		return mIsName;
	}

	public void setmIsName(String mIsName) {
		this.mIsName = mIsName;
	}

	public String getmGroupId() {
		return mGroupId;
	}

	public void setmGroupId(String mGroupId) {
		this.mGroupId = mGroupId;
	}

	public String getmGroupHostId() {
		return mGroupHostId;
	}

	public void setmGroupHostId(String mGroupHostId) {
		this.mGroupHostId = mGroupHostId;
	}

	public String getmLastMsgContent() {
		return mLastMsgContent;
	}

	public void setmLastMsgContent(String mLastMsgContent) {
		this.mLastMsgContent = mLastMsgContent;
	}

	public String getmLastMsgTime() {
		return mLastMsgTime;
	}

	public void setmLastMsgTime(String mLastMsgTime) {
		this.mLastMsgTime = mLastMsgTime;
	}

	public int getmNoReadCount() {
		return mNoReadCount;
	}

	public void setmNoReadCount(int mNoReadCount) {
		this.mNoReadCount = mNoReadCount;
	}

	public int getmIsNotify() {
		return mIsNotify;
	}

	public void setmIsNotify(int mIsNotify) {
		this.mIsNotify = mIsNotify;
	}

	public int getmIsShowNickName() {
		return mIsShowNickName;
	}

	public void setmIsShowNickName(int mIsShowNickName) {
		this.mIsShowNickName = mIsShowNickName;
	}

	public String getmLastMesUserName() {
		return mLastMesUserName;
	}

	public void setmLastMesUserName(String mLastMesUserName) {
		this.mLastMesUserName = mLastMesUserName;
	}

	/**
	 * Copies only name, naming flag and id from the given item, then sets host id "0", notify on,
	 * nicknames shown, zero unread, empty last message and sender, and last time "0". A null
	 * argument throws NullPointerException.
	 */
	public static GroupItemDatabaseBean createGroupDBItem(GroupMemberItemBean groupHttpItemBean){
		GroupItemDatabaseBean dbBean = new GroupItemDatabaseBean();
		dbBean.setmGroupName(groupHttpItemBean.getGroupName());
		dbBean.setmIsName(groupHttpItemBean.getIsName());
		dbBean.setmGroupId(groupHttpItemBean.getId());
		dbBean.setmGroupHostId("0");
		dbBean.setmIsNotify(IS_NOTIFY_YES);
		dbBean.setmIsShowNickName(IS_SHOW_NICK_YES);
		dbBean.setmNoReadCount(0);
		dbBean.setmLastMsgContent("");
		dbBean.setmLastMesUserName("");
		dbBean.setmLastMsgTime("0");
		return dbBean;
	}

}
