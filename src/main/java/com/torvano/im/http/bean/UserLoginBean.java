/*
 * A UserInfoBean extended with the connection details and the phone number that the login reply
 * adds, all kept as strings, the port included.
 */
package com.torvano.im.http.bean;

public class UserLoginBean extends UserInfoBean {
	private String ip;// socket 服务器
	private String port;
	private String imgServerUrl;// 上传地址
	private String phone;

	public String getIp() {
		return ip;
	}

	public String getPort() {
		return port;
	}

	public String getImgServerUrl() {
		return imgServerUrl;
	}

	public String getPhone() {
		return phone;
	}
}
