/*
 * Fetches every group of the current user together with its members, parsed as
 * GroupMemberItemBean, and exposes them as mGroupList.
 */
package com.torvano.im.http;

import com.torvano.im.http.bean.GroupMemberItemBean;
import com.torvano.im.profile.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetAllGroupListInfo extends BasicInfo<GroupMemberItemBean> {

	public List<GroupMemberItemBean> mGroupList = new ArrayList<GroupMemberItemBean>();

	public GetAllGroupListInfo() {
		super(GroupMemberItemBean.class);
	}

	@Override
	public void buildRequests(HashMap<String, String> data) {
		data.put(HttpConst.KEY_METHOD, HttpConst.Method.METHOD_GET_GROUP_LIST);
		data.put("id", Profile.getUID());
	}

	@Override
	public void buildRequestsForPost(HashMap<String, String> data) {
	}

	@Override
	protected void JSONElment(Httpbean.Status appStatus, Httpbean.Page page, List<GroupMemberItemBean> listObject) {
		super.JSONElment(appStatus, page, listObject);
		// Replaced by the parsed list, which is null on an error reply, so callers must check for
		// null even though the field starts empty.
		mGroupList = listObject;
	}
}
