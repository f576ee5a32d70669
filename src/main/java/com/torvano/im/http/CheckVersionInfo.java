/*
 * Describes the version check: it sends the method, the Android phone type and the installed
 * version name, and keeps the first bean of the reply.
 */
package com.torvano.im.http;

import com.torvano.im.http.bean.CheckVersionBean;
import com.torvano.im.profile.Profile;

import java.util.HashMap;
import java.util.List;

public class CheckVersionInfo extends BasicInfo<CheckVersionBean> {

	public CheckVersionBean mVersionBean;// null = 没有新版本

	public CheckVersionInfo() {
		super(CheckVersionBean.class);
	}

	@Override
	public void buildRequests(HashMap<String, String> requests) {
		requests.put(HttpConst.KEY_METHOD, HttpConst.Method.METHOD_CHECK_VERSION);
		requests.put(HttpConst.KEY_PHONE_TYPE, HttpConst.VALUE_ANDROID + "");
		requests.put("version", Profile.getVersionName());
	}

	@Override
	public void buildRequestsForPost(HashMap<String, String> requests) {
	}

	@Override
	protected void JSONElment(Httpbean.Status referStatus, Httpbean.Page page, List<CheckVersionBean> listObject) {
		super.JSONElment(referStatus, page, listObject);
		// An empty or failed reply (listObject null) leaves mVersionBean unchanged, so a reused
		// instance keeps an earlier result.
		if (listObject != null && !listObject.isEmpty()) {
			mVersionBean = listObject.get(0);
		}
	}
}
