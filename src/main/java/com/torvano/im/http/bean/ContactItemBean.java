/*
 * One contact entry from the server, read-only: its phone, state and id.
 */
package com.torvano.im.http.bean;

public class ContactItemBean {
	private String phone;// 加密后的号码
	private int state;
	private String id;

	public String getPhone() {
		return phone;
	}

	public int getState() {
		return state;
	}

	public String getId() {
		return id;
	}
}
