/*
 * Task whose query names the method "addUser" and carries the user name, password and pet name.
 * Its JSON result is parsed into RegeditBean items.
 */
package com.torvano.im.http;

import com.torvano.im.http.bean.RegeditBean;

import java.util.HashMap;
import java.util.List;

public class RegeditInfo extends BasicInfo<RegeditBean> {
	public RegeditInfo(String username, String password, String petname) {
		super(RegeditBean.class);
		mUserName = username;
		mPassword = password;
		mPetName = petname;
	}

	private String mUserName;
	private String mPassword;
	private String mPetName;
	public Httpbean.Status mStatus;
	
	public RegeditBean mRegeditBean;

	/**
	 * Adds no form fields, so no POST body carries values for this task.
	 */
	@Override
	public void buildRequestsForPost(HashMap<String,String> map){
	}
	
	@Override
	public void buildRequests(HashMap<String, String> map) {
		map.put(HttpConst.KEY_METHOD, "addUser");
		map.put("userName",mUserName);
		map.put("password", mPassword);
		map.put("petName", mPetName);
	}
	
	@Override
	protected void JSONElment(Httpbean.Status status, Httpbean.Page page, List<RegeditBean> data) {
		super.JSONElment(status, page, data);
		this.mStatus = status;
		// Keeps only the first item; a null or empty list leaves mRegeditBean unchanged.
		if (null != data && !data.isEmpty()) {
			mRegeditBean = data.get(0);
			
		}
	}

}
