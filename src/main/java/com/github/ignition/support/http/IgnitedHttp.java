/*
 * Builds requests that run on the calling thread through one pooled Apache HttpClient, with an
 * optional in-memory cache for GET answers. get and post only wrap an HttpGet or HttpPost in an
 * inner Request together with a maximum cache age; nothing goes over the network until send is
 * called. send reads the shared map first, executes on whatever client mHttpClient holds at that
 * moment, buffers the answer, and stores it when the status is 200. enableResponseCache must run
 * before get(url, true), because that overload reads mCacheExpiration when the request is built,
 * not when it is sent.
 */
package com.github.ignition.support.http;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import android.content.Context;

/**
 * HTTP facade over Apache HttpClient 4.5. GET answers can be kept in a small in-memory cache.
 */
public class IgnitedHttp {
	/**
	 * A 20 000 ms connect timeout and a 30 000 ms socket timeout (the longest wait between data
	 * packets) reach every request through the client's default RequestConfig.
	 */
	private static final int CONNECT_TIMEOUT = 20 * 1000;
	private static final int SOCKET_TIMEOUT = 30 * 1000;

	/**
	 * Marked volatile because setGzipEncodingEnabled may swap in a new client while other threads
	 * are inside send, which reads this field afresh on each call.
	 */
	private volatile CloseableHttpClient mHttpClient;
	/**
	 * Stays null until enableResponseCache runs, and while it is null send neither reads nor
	 * stores anything. Keys are full request URI strings, and every access locks on the map
	 * itself.
	 */
	private HashMap<String, CachedResponse> mResponseCache;
	private long mCacheExpiration;// ms

	private static class CachedResponse {
		IgnitedHttpResponse response;
		long time;
	}

	/**
	 * @param isPostClient
	 *            true for the client that sends POSTs; both are built alike
	 */
	public IgnitedHttp(Context context, boolean isPostClient) {
		mHttpClient = buildClient(true);
	}

	public void setGzipEncodingEnabled(boolean enabled) {
		mHttpClient = buildClient(enabled);
	}

	/**
	 * Keeps successful GET answers in memory for expirationInMinutes (no disk cache, one map for all threads).
	 */
	public void enableResponseCache(Context context, int initialCapacity, long expirationInMinutes,
			int maxConcurrentThreads, int diskCacheStorageDevice) {
		mResponseCache = new HashMap<String, CachedResponse>(initialCapacity);
		// Converts minutes to milliseconds: 5 minutes gives 5 * 60 * 1000 = 300 000 ms.
		mCacheExpiration = expirationInMinutes * 60 * 1000;
	}

	public IgnitedHttpRequest get(String url, boolean useCache) {
		// With useCache false the age is 0, so this request neither reads nor fills the cache.
		return new Request(new HttpGet(url), useCache ? mCacheExpiration : 0);
	}

	/**
	 * @param validTime
	 *            a cached answer younger than this (ms) is used
	 */
	public IgnitedHttpRequest get(String url, long validTime) {
		return new Request(new HttpGet(url), validTime);
	}

	public IgnitedHttpRequest post(String url) {
		return new Request(new HttpPost(url), 0);
	}

	public IgnitedHttpRequest post(String url, HttpEntity body) {
		HttpPost post = new HttpPost(url);
		post.setEntity(body);
		return new Request(post, 0);
	}

	private static CloseableHttpClient buildClient(boolean gzip) {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(SOCKET_TIMEOUT).build();
		// an explicit http registry keeps the builder off its SSL factory, whose verifier classes clash with Android's
		PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(RegistryBuilder
				.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		HttpClientBuilder builder = HttpClientBuilder.create().setConnectionManager(manager)
				.setDefaultRequestConfig(config);
		if (!gzip) {
			builder.disableContentCompression();
		}
		return builder.build();
	}

	private class Request implements IgnitedHttpRequest {
		private final HttpUriRequest mRequest;
		private final long mMaxAge;// 0 = neither read nor stored in the cache

		Request(HttpUriRequest request, long maxAge) {
			mRequest = request;
			mMaxAge = maxAge;
		}

		@Override
		public IgnitedHttpResponse send() throws IOException {
			String key = mRequest.getURI().toString();
			// POSTs always carry age 0, so only GETs can be cacheable, and only once
			// enableResponseCache has created the map.
			boolean cacheable = mResponseCache != null && mMaxAge > 0;
			if (cacheable) {
				synchronized (mResponseCache) {
					CachedResponse cached = mResponseCache.get(key);
					// The age test is strict. With an age of 300 000, an entry stored at time t is
					// returned up to t + 299 999 ms and fetched again from t + 300 000.
					if (cached != null && System.currentTimeMillis() - cached.time < mMaxAge) {
						return cached.response;
					}
				}
			}
			// The lookup lock is released before the network call. Two threads that both miss on
			// the same URL therefore both fetch, and the later put replaces the earlier entry.
			CloseableHttpResponse httpResponse = mHttpClient.execute(mRequest);
			IgnitedHttpResponse response;
			try {
				// The wrapper copies the whole body into memory, which is why the connection can
				// be closed in finally while the returned response stays readable. close runs even
				// if reading fails, and the IOException then propagates to the caller.
				response = new IgnitedHttpResponseImpl(httpResponse);
			} finally {
				httpResponse.close();
			}
			// Only status 200 is stored, so answers with any other status are fetched anew every
			// time.
			if (cacheable && response.getStatusCode() == 200) {
				CachedResponse cached = new CachedResponse();
				cached.response = response;
				cached.time = System.currentTimeMillis();
				synchronized (mResponseCache) {
					mResponseCache.put(key, cached);
				}
			}
			return response;
		}
	}
}
