/*
 * Database-side model of one group member, built from or refreshed by a GroupMemberItemBean.Member
 * received over HTTP; isDelete marks removal with IS_DELETE_YES (1) or IS_DELETE_NO (0).
 */
package com.torvano.im.database;

import com.torvano.im.http.bean.GroupMemberItemBean;

/**
 * 群组成员数据库实体类
 */
public class GroupMemberDatabaseBean {

	// 成员UserID
	public String userID;

	// 成员昵称
	public String petName;

	// 成员头像
	public String pictureUrl;
	
	//是否被删除,1为被删除
	public int isDelete;
	
	public static final int IS_DELETE_YES =1;
	public static final int IS_DELETE_NO =0;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public String getPetName() {
		return petName;
	}

	public void setPetName(String petName) {
		this.petName = petName;
	}

	public int getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(int isDelete) {
		this.isDelete = isDelete;
	}

	/**
	 * Overwrites only pictureUrl and petName on the given object and returns that same instance,
	 * so userID and the isDelete flag survive a refresh.
	 */
	public static GroupMemberDatabaseBean updateFromHttpGroup(GroupMemberDatabaseBean groupMemberDatabaseBean,
                                                              GroupMemberItemBean.Member member) {
		groupMemberDatabaseBean.setPictureUrl(member.getPictureUrl());
		groupMemberDatabaseBean.setPetName(member.getPetName());
		return groupMemberDatabaseBean;
	}

	/**
	 * Builds a new member from the HTTP member's userID, petName and pictureUrl, and always marks
	 * it IS_DELETE_NO.
	 */
	public static GroupMemberDatabaseBean createFromHttpGroup(
            GroupMemberItemBean.Member httpMember) {
		GroupMemberDatabaseBean dbMember = new GroupMemberDatabaseBean();
		dbMember.setUserID(httpMember.getUserID());
		dbMember.setPetName(httpMember.getPetName());
		dbMember.setPictureUrl(httpMember.getPictureUrl());
		dbMember.setIsDelete(IS_DELETE_NO);
		return dbMember;
	}
}
