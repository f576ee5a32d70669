/*
 * Holds a friend bean and an unread message count in private fields.
 */
package com.torvano.im.data;

import com.torvano.im.http.bean.NormalFriendBean;

public class UIFriendsData {
	private NormalFriendBean mNormalFriendBean;
	private int mUnReadedMsgCount;
}
