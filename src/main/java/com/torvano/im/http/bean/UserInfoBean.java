/*
 * Profile fields of one user as the server returns them, all strings; petName is the only one with
 * a setter, so it is the only value code can change directly.
 */
package com.torvano.im.http.bean;

public class UserInfoBean {
	private String id;
	private String userName;
	private String petName;
	private String pictureUrl;
	private String signature;
	private String sex;

	public String getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getPetName() {
		return petName;
	}

	public void setPetName(String petName) {
		this.petName = petName;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public String getSex() {
		return sex;
	}

	public String getSignature() {
		return signature;
	}
}
