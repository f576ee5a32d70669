/*
 * Requests one page of the friend list over GET and keeps the parsed reply. buildRequests fills
 * the query map from the page index and size given at construction. After parsing, JSONElment
 * replaces the status, the page and the empty starting list with the server's values.
 */
package com.torvano.im.http;

import com.torvano.im.http.bean.NormalFriendBean;
import com.torvano.im.profile.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetNormalFriendListInfo extends BasicInfo<NormalFriendBean> {

	public Httpbean.Page mPage;
	public Httpbean.Status mStatus;
	private int mFldSortType = 0;

	public List<NormalFriendBean> mFriendList = new ArrayList<NormalFriendBean>();

	private int mPageIndex, mPageSize;

	/**
	 * Uses the default page size, so new GetNormalFriendListInfo(1) sends pageIndex=1 and
	 * pageSize=20.
	 */
	public GetNormalFriendListInfo(int pageIndex) {
		super(NormalFriendBean.class);
		this.mPageIndex = pageIndex;
		this.mPageSize = HttpConst.PAGE_SIZE_NORMAL;
	}

	public GetNormalFriendListInfo(int pageIndex, int pageSize) {
		super(NormalFriendBean.class);
		this.mPageIndex = pageIndex;
		this.mPageSize = pageSize;
	}

	@Override
	public void buildRequests(HashMap<String, String> data) {
		data.put(HttpConst.KEY_METHOD, HttpConst.Method.METHOD_GET_FRIEND_LIST_NORMAL);
		data.put("id", Profile.getUID());
		data.put("pageIndex", "" + mPageIndex);
		data.put("pageSize", "" + mPageSize);
		// Always 0, since nothing shown here changes mFldSortType.
		data.put("fldSortType", "" + mFldSortType);
	}

	@Override
	public void buildRequestsForPost(HashMap<String, String> data) {
	}

	@Override
	protected void JSONElment(Httpbean.Status appStatus, Httpbean.Page page, List<NormalFriendBean> listObject) {
		super.JSONElment(appStatus, page, listObject);
		mStatus = appStatus;
		mPage = page;
		mFriendList = listObject;
	}
}
