/*
 * Uploads a contact string for the current user and keeps the contact items the server returns.
 * The constructor switches the request to POST. The uid then goes through buildRequests, while the
 * contact string goes only into the post body.
 */
package com.torvano.im.http;

import com.torvano.im.http.bean.ContactItemBean;
import com.torvano.im.profile.Profile;

import java.util.HashMap;
import java.util.List;

public class UploadContactInfo extends BasicInfo<ContactItemBean> {
	
	private String mContactString;
	public List<ContactItemBean> mHttpResponseContactList;

	public UploadContactInfo(String contactString) {
		super(ContactItemBean.class);
		mContactString = contactString;
		mUrlElements.method = HttpRunnable.HttpMethod.POST;
	}
	@Override
	public void buildRequests(HashMap<String, String> requests) {	
		requests.put(HttpConst.KEY_METHOD, "uploadContact");
		requests.put("id", Profile.getUID());
	}
	@Override
	public void buildRequestsForPost(HashMap<String, String> requests) {
		requests.put("phones", mContactString);
	}
	@Override
	protected void JSONElment(Httpbean.Status referStatus,Httpbean.Page page,List<ContactItemBean> listObject) {
		super.JSONElment(referStatus, page, listObject);
		// Stays null until a response is parsed, then is replaced as a whole by the parsed list.
		mHttpResponseContactList = listObject;
	}
	
}
