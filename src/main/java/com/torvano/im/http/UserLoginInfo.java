/*
 * Sends a login request with user name, password and the Android phone-type marker. Status, page
 * and the parsed login beans are then kept in public fields. All parameters go in the query map;
 * the post map stays empty.
 */
package com.torvano.im.http;

import com.torvano.im.http.bean.UserLoginBean;

import java.util.HashMap;
import java.util.List;

public class UserLoginInfo extends BasicInfo<UserLoginBean> {
	
	private String mUserName;
	private String mPassWord;

	public List<UserLoginBean> mUserBeanList;
	public Httpbean.Status mStatus;
	public Httpbean.Page mPage;

	public UserLoginInfo(String userName,String password) {
		super(UserLoginBean.class);
		mUserName = userName;
		mPassWord = password;
	}

	@Override
	public void buildRequests(HashMap<String, String> requests) {	
		requests.put("method", "userLogin");
		requests.put(HttpConst.KEY_PHONE_TYPE, HttpConst.VALUE_ANDROID + "");
		requests.put("userName", mUserName);
		requests.put("password", mPassWord);
	}
	@Override
	public void buildRequestsForPost(HashMap<String, String> requests) {
	}
	
	@Override
	protected void JSONElment(Httpbean.Status referStatus,Httpbean.Page page,List<UserLoginBean> listObject) {
		// The public fields stay null until this callback runs after a response is parsed.
		super.JSONElment(referStatus, page, listObject);
		mStatus = referStatus;
		mPage = page;
		mUserBeanList = listObject;
	}
	
}
