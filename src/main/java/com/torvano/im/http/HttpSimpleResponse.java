/*
 * Holds a string-to-string map, which the constructor creates empty.
 */
package com.torvano.im.http;

import java.util.HashMap;

public class HttpSimpleResponse {

	
	public HttpSimpleResponse() {
		mRspHashMap = new HashMap<String, String>();
	}
	
	public HashMap<String, String> mRspHashMap;
}
