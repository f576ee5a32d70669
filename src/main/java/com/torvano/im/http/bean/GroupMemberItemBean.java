/*
 * A parsed group entry: its id and name, a flag for the kind of name, and its members, each with
 * userID, petName and pictureUrl.
 */
package com.torvano.im.http.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个群组及其成员
 */
public class GroupMemberItemBean {
	private String id;
	private String groupName;
	private String isName;// 1 = 自定义群名, 2 = 默认群名
	/**
	 * Starts as an empty list rather than null.
	 */
	private List<Member> member = new ArrayList<Member>();

	public String getId() {
		return id;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getIsName() {
		return isName;
	}

	public List<Member> getMember() {
		return member;
	}

	public static class Member {
		private String userID;
		private String petName;
		private String pictureUrl;

		public String getUserID() {
			return userID;
		}

		public String getPetName() {
			return petName;
		}

		public String getPictureUrl() {
			return pictureUrl;
		}
	}
}
