/*
 * Updates one friend's type and location for the current user, who is identified by the uid from
 * Profile. All values go in the query map, the post map stays empty, and only the response status
 * is kept.
 */
package com.torvano.im.http;

import com.torvano.im.data.UpdateFriendResponseBean;
import com.torvano.im.profile.Profile;

import java.util.HashMap;
import java.util.List;

public class UpdateFriendTypeOrLocation extends BasicInfo<UpdateFriendResponseBean> {
	private int mFriendType;
	private String mFriendId;
	private int mLocation;
	private int mFldSortType = 0;//默认为0

	public Httpbean.Status mStatus;

	public UpdateFriendTypeOrLocation(int friendType,String friendId,int location) {
		super(UpdateFriendResponseBean.class);
		mFriendType = friendType;
		mFriendId = friendId;
		mLocation = location;
	}

	@Override
	public void buildRequests(HashMap<String, String> requests) {	
		requests.put(HttpConst.KEY_METHOD, "updateFriend");
		requests.put("id", Profile.getUID());
		requests.put("friendID", mFriendId);
		// Ints become strings by concatenation, so type 2 is sent as "2". Nothing here changes
		// mFldSortType, so every request sends "0".
		requests.put("friendType", mFriendType + "");
		requests.put("location", mLocation + "");
		requests.put("fldSortType", mFldSortType + "");
	}

	@Override
	public void buildRequestsForPost(HashMap<String, String> requests) {
	}
	
	@Override
	protected void JSONElment(Httpbean.Status referStatus,Httpbean.Page page,List<UpdateFriendResponseBean> listObject) {
		super.JSONElment(referStatus, page, listObject);
		mStatus = referStatus;
	}
	
}
