/*
 * Holds one address book entry and its link to an IM user: name, display name, phone number, IM
 * user id, match state and update version. The state constants run from -1 for no match to 2 for
 * already added.
 */
package com.torvano.im.data;

public class PhoneNumberBean {
	public static final String DEFAULT_IMEI = "0";
	
	public static final int STATE_DEFAULT_NO_MATCH = -1;
	public static final int STATE_NO_USED = 0;
	public static final int STATE_NO_ADD = 1;
	public static final int STATE_ALREAD_ADD = 2;
	
	private static final int OPERATE_NORMAL = 0;
	private static final int OPERATE_ADD = 1;
	private static final int OPERATE_DELETE = 2;
	
	private int updateVersion;
	
	private String name;
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getImUserId() {
		return ImUserId;
	}

	public void setImUserId(String imUserId) {
		ImUserId = imUserId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getUpdateVersion() {
		return updateVersion;
	}

	public void setUpdateVersion(int updateVersion) {
		this.updateVersion = updateVersion;
	}

	/**
	 * Defaults to "" rather than null, like ImUserId, so the no-argument constructor gives empty
	 * strings here while name and displayName stay null.
	 */
	private String phoneNumber = "";
	
	private String ImUserId = "";
	
	/**
	 * A new instance starts at 0, which is STATE_NO_USED, not STATE_DEFAULT_NO_MATCH.
	 */
	private int state;
	
	private String displayName;
	
	public PhoneNumberBean() {
		
	}
	
	/**
	 * Sets every field except updateVersion, which stays 0.
	 */
	public PhoneNumberBean(String name, String phoneNumber, int state, String imId, String displayName) {
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.state = state;
		this.ImUserId = imId;
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

}
