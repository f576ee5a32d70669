/*
 * Builds a new pooled Apache HttpClient on each call and applies one timeout value both to
 * connecting and to waiting for data.
 */
package com.torvano.im.http;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class HttpClientUtil {

	/**
	 * 连接和读取超时都为 timeout 毫秒的 HttpClient (http only)
	 */
	public static HttpClient getHttpClient(int timeout) {
		// Example: getHttpClient(15000) gives up after 15 s trying to connect, or after 15 s
		// without receiving bytes.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build();
		// an explicit http registry keeps the builder off its SSL factory, whose verifier classes clash with Android's
		PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(RegistryBuilder
				.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		// Each client returned owns its own connection pool.
		return HttpClientBuilder.create().setConnectionManager(manager).setDefaultRequestConfig(config).build();
	}
}
