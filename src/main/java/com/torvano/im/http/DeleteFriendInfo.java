/*
 * Describes the delete-friend request: the method, the current user's id from Profile and the
 * given friend id go in the URL parameters; nothing is kept from the reply.
 */
package com.torvano.im.http;

import com.torvano.im.http.bean.DeleteFriendBean;
import com.torvano.im.profile.Profile;

import java.util.HashMap;

public class DeleteFriendInfo extends BasicInfo<DeleteFriendBean> {
	private String mFriendId;

	public DeleteFriendInfo(String friendId) {
		super(DeleteFriendBean.class);
		mFriendId = friendId;
	}

	@Override
	public void buildRequests(HashMap<String, String> requests) {
		requests.put(HttpConst.KEY_METHOD, HttpConst.Method.METHOD_DELETE_FRIEND);
		requests.put("id", Profile.getUID());
		requests.put("friendID", mFriendId);
	}

	@Override
	public void buildRequestsForPost(HashMap<String, String> requests) {
	}
}
