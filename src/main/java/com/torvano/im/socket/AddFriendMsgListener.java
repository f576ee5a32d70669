/*
 * Callback that receives a parsed friend request as AskAddFriendData.
 */
package com.torvano.im.socket;

import com.torvano.im.data.AskAddFriendData;

/**
 * Description：好友申请的回调
 *
 */
public interface AddFriendMsgListener 
{
	void onAddFriendMsg(AskAddFriendData askAddFriendData);
}
