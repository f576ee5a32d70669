/*
 * Fetches the current user's friends for the grid, parsed as NormalFriendBean, and exposes them as
 * mFriendList.
 */
package com.torvano.im.http;

import com.torvano.im.http.bean.NormalFriendBean;
import com.torvano.im.profile.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 九宫格好友列表
 */
public class GetGridFriendListInfo extends BasicInfo<NormalFriendBean> {

	public List<NormalFriendBean> mFriendList = new ArrayList<NormalFriendBean>();

	public GetGridFriendListInfo() {
		super(NormalFriendBean.class);
	}

	@Override
	public void buildRequests(HashMap<String, String> data) {
		data.put(HttpConst.KEY_METHOD, HttpConst.Method.METHOD_FRIENDLISTNINE);
		data.put("id", Profile.getUID());
	}

	@Override
	public void buildRequestsForPost(HashMap<String, String> data) {
	}

	@Override
	protected void JSONElment(Httpbean.Status appStatus, Httpbean.Page page, List<NormalFriendBean> listObject) {
		super.JSONElment(appStatus, page, listObject);
		// Overwritten with whatever the parser passes, including null on an error reply; the
		// initial empty list holds only until then.
		mFriendList = listObject;
	}
}
