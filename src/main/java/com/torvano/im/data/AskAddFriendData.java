/*
 * Carries one pending request, which is either an add-friend ask or a contact match, with the kind
 * chosen by the type field. The other fields hold a user id, the ask's text, that user's info and
 * a match message. Each is read and written through plain accessors with no checks.
 */
package com.torvano.im.data;

import com.torvano.im.http.bean.DefaultMessageBean;
import com.torvano.im.http.bean.UserInfoBean;

public class AskAddFriendData {
	/**
	 * The type is a plain int that is never validated; a new instance has type 0, which matches
	 * neither constant.
	 */
	public static final int TYPE_ADD_FRIEND = 1;
	public static final int TYPE_MATCH_PHONE = 2;
	
	// 用于指定是添加好友还是匹配通讯录
	private int type;
	
	private DefaultMessageBean mMatchContactMsg;
	
	private String mUserId;
	private String mAddFriendInformation;
	private UserInfoBean mUserInfoBean;
	
	public DefaultMessageBean getmMatchContactMsg() {
		return mMatchContactMsg;
	}
	public void setmMatchContactMsg(DefaultMessageBean mMatchContactMsg) {
		this.mMatchContactMsg = mMatchContactMsg;
	}
	public String getmUserId() {
		return mUserId;
	}
	public void setmUserId(String mUserId) {
		this.mUserId = mUserId;
	}
	public String getmAddFriendInformation() {
		return mAddFriendInformation;
	}
	public void setmAddFriendInformation(String mAddFriendInformation) {
		this.mAddFriendInformation = mAddFriendInformation;
	}
	public UserInfoBean getmUserInfoBean() {
		return mUserInfoBean;
	}
	public void setmUserInfoBean(UserInfoBean mUserInfoBean) {
		this.mUserInfoBean = mUserInfoBean;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	
}
