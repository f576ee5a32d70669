/*
 * Describes the add-friend request: the URL parameters carry the method, the current user's id
 * from Profile and the friend's id. No POST body is sent, and the parsed reply's status is kept
 * for the caller.
 */
package com.torvano.im.http;

import com.torvano.im.http.bean.AddFriendBean;
import com.torvano.im.profile.Profile;

import java.util.HashMap;
import java.util.List;

public class AddFriendInfo extends BasicInfo<AddFriendBean> {
	private String mFriendId;

	/**
	 * Stays null until JSONElment runs.
	 */
	public Httpbean.Status mStatus;

	public AddFriendInfo(String friendId) {
		super(AddFriendBean.class);
		mFriendId = friendId;
	}

	@Override
	public void buildRequests(HashMap<String, String> requests) {
		requests.put(HttpConst.KEY_METHOD, HttpConst.Method.METHOD_ADD_FRIEND);
		requests.put("id", Profile.getUID());
		requests.put("friendID", mFriendId);
	}

	@Override
	public void buildRequestsForPost(HashMap<String, String> requests) {
	}

	@Override
	protected void JSONElment(Httpbean.Status referStatus, Httpbean.Page page, List<AddFriendBean> listObject) {
		super.JSONElment(referStatus, page, listObject);
		mStatus = referStatus;
	}
}
