/*
 * Fetches one user's profile by id and keeps only the first parsed bean; the response status is
 * not stored.
 */
package com.torvano.im.http;

import com.torvano.im.http.bean.UserInfoBean;

import java.util.HashMap;
import java.util.List;

public class getUserInfo extends BasicInfo<UserInfoBean> {
	
	private String mUserId;

	public UserInfoBean mUserInfoBean;

	public getUserInfo(String userId) {
		super(UserInfoBean.class);
		mUserId = userId;
	}

	@Override
	public void buildRequests(HashMap<String, String> requests) {	
		requests.put(HttpConst.KEY_METHOD, "getUserInfo");
		requests.put("id", mUserId);
	}

	@Override
	public void buildRequestsForPost(HashMap<String, String> requests) {
	}
	
	@Override
	protected void JSONElment(Httpbean.Status referStatus,Httpbean.Page page,List<UserInfoBean> listObject) {
		super.JSONElment(referStatus, page, listObject);
		// A null or empty list leaves mUserInfoBean as it was (null before any response). Beans
		// after the first are ignored.
		if(listObject != null && !listObject.isEmpty()){
			mUserInfoBean = listObject.get(0);
		}
	}
	
}
