/*
 * Sends the current user's nickname, picture, sex and signature, keyed by the uid from Profile,
 * and keeps only the response status. Every value goes in the query map; the post map stays empty
 * and the parsed list is not stored.
 */
package com.torvano.im.http;

import com.torvano.im.http.bean.UpdateUserInfoBean;
import com.torvano.im.profile.Profile;

import java.util.HashMap;
import java.util.List;

public class UpdateUserInfo extends BasicInfo<UpdateUserInfoBean> {
	
	private String mNickName;
	private String mPicture;
	private String mPictureDomain;
	private String mSex;
	private String mSignature;

	public Httpbean.Status mStatus;

	public UpdateUserInfo(String nickname,String pictureUrl,String sex,String signature) {
		super(UpdateUserInfoBean.class);
		mNickName = nickname;
		mPicture = pictureUrl;
		mSex = sex;
		mSignature = signature;
	}

	@Override
	public void buildRequests(HashMap<String, String> requests) {	
		requests.put(HttpConst.KEY_METHOD, "updateUser");
		// The uid is read from Profile when the request map is built, not when this object is
		// constructed.
		requests.put("id", Profile.getUID());
		requests.put("petName", mNickName);
		requests.put("pictureDomain", mPictureDomain);
		requests.put("pictureUrl", mPicture);
		requests.put("sex", mSex);
		requests.put("signature", mSignature);
	}
	@Override
	public void buildRequestsForPost(HashMap<String, String> requests) {
	}
	
	@Override
	protected void JSONElment(Httpbean.Status referStatus,Httpbean.Page page,List<UpdateUserInfoBean> listObject) {
		super.JSONElment(referStatus, page, listObject);
		mStatus = referStatus;
	}
}
