/*
 * Holds the Status and Page types passed to BasicInfo.JSONElment with each reply.
 */
package com.torvano.im.http;

public class Httpbean {

	/**
	 * 返回状态, code 0 为成功
	 */
	public static class Status {
		public int code;
		public String description;

		public int getCode() {
			return code;
		}

		public String getDescription() {
			return description;
		}
	}

	/**
	 * 分页信息 (服务器不返回)
	 */
	public static class Page {
	}
}
