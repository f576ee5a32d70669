/*
 * Sends a user search for the keyword given at construction and keeps what comes back. Once the
 * response is parsed, its status and result list are copied into public fields for the caller to
 * read.
 */
package com.torvano.im.http;

import com.torvano.im.http.bean.SearchResultBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchInfo extends BasicInfo<SearchResultBean> {
	
	private String mKeyWords;

	public Httpbean.Status mStatus;
	/**
	 * Starts as an empty list so callers can iterate before any response; the callback then
	 * replaces it with the parsed list.
	 */
	public List<SearchResultBean> mSearchList = new ArrayList<SearchResultBean>();

	public SearchInfo(String keywords) {
		super(SearchResultBean.class);
		mKeyWords = keywords;
	}

	@Override
	public void buildRequests(HashMap<String, String> requests) {	
		requests.put(HttpConst.KEY_METHOD, "searchUser");
		requests.put("keyword", mKeyWords);
	}

	@Override
	public void buildRequestsForPost(HashMap<String, String> requests) {
	}
	
	@Override
	protected void JSONElment(Httpbean.Status referStatus,Httpbean.Page page,List<SearchResultBean> listObject) {
		super.JSONElment(referStatus, page, listObject);
		mStatus = referStatus;
		mSearchList = listObject;
	}
	
}
