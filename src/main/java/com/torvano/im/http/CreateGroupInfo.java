/*
 * Describes the create-group request, with the current user as id and the chosen member ids joined
 * into one friendID value; nothing is kept from the reply.
 */
package com.torvano.im.http;

import android.text.TextUtils;

import com.torvano.im.http.bean.CreateGroupHttpBean;
import com.torvano.im.profile.Profile;

import java.util.HashMap;

public class CreateGroupInfo extends BasicInfo<CreateGroupHttpBean> {
	private String[] mMemberIds;

	public CreateGroupInfo(String[] memberIds) {
		super(CreateGroupHttpBean.class);
		mMemberIds = memberIds;
	}

	@Override
	public void buildRequests(HashMap<String, String> requests) {
		requests.put(HttpConst.KEY_METHOD, HttpConst.Method.METHOD_ADD_GROUP);
		requests.put("id", Profile.getUID());
		// Example: {"a","b","c"} becomes "a,b,c".
		requests.put("friendID", TextUtils.join(",", mMemberIds));
	}

	@Override
	public void buildRequestsForPost(HashMap<String, String> requests) {
	}
}
