/*
 * Holds the version-check reply as strings; UpdateDialog compares isMustUpdate with "1" and shows
 * version as its message.
 */
package com.torvano.im.http.bean;

public class CheckVersionBean {
	private String isUpdate;// 1 = 有新版本
	private String isMustUpdate;// 1 = 强制升级, 2 = 可选升级
	private String version;
	private String url;

	public String getIsUpdate() {
		return isUpdate;
	}

	public String getIsMustUpdate() {
		return isMustUpdate;
	}

	public String getVersion() {
		return version;
	}

	public String getUrl() {
		return url;
	}
}
