/*
 * Single blocking call, send, implemented by IgnitedHttp's inner Request class.
 */
package com.github.ignition.support.http;

import java.io.IOException;

/**
 * A prepared request; send() runs it on the calling thread.
 */
public interface IgnitedHttpRequest {
	public IgnitedHttpResponse send() throws IOException;
}
