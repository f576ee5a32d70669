/*
 * Wraps an HttpResponse after copying its whole body into a byte array. Every getter can therefore
 * be called repeatedly, and the wrapper can outlive the closed connection.
 */
package com.github.ignition.support.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

import com.torvano.im.http.HttpConst;

/**
 * An IgnitedHttpResponse whose body has been read into memory, so it can be read again (and cached).
 */
public class IgnitedHttpResponseImpl implements IgnitedHttpResponse {
	private final HttpResponse mResponse;
	private final byte[] mBody;

	public IgnitedHttpResponseImpl(HttpResponse response) throws IOException {
		mResponse = response;
		if (response.getEntity() != null) {
			// BufferedHttpEntity keeps the content in memory when the source is not repeatable.
			// Putting it back on the response keeps unwrap().getEntity() readable as well.
			BufferedHttpEntity entity = new BufferedHttpEntity(response.getEntity());
			response.setEntity(entity);
			mBody = EntityUtils.toByteArray(entity);
		} else {
			// A missing entity gives an empty body: zero bytes, an empty string and an empty
			// stream.
			mBody = new byte[0];
		}
	}

	@Override
	public byte[] getResponseBodyAsBytes() throws IOException {
		return mBody;
	}

	@Override
	public String getResponseBodyAsString() throws IOException {
		ContentType type = mResponse.getEntity() == null ? null : ContentType.get(mResponse.getEntity());
		// The charset comes from the Content-Type; for example, "text/plain; charset=GBK" decodes
		// as GBK. With no charset or no entity, UTF-8 is used.
		return new String(mBody, type != null && type.getCharset() != null ? type.getCharset().name() : "UTF-8");
	}

	@Override
	public InputStream getResponseBody() throws IOException {
		return new ByteArrayInputStream(mBody);
	}

	/**
	 * JSON when the Content-Type says json, otherwise XML.
	 */
	@Override
	public int getResponseFormat() {
		String type = getHeader("Content-Type");
		// A case-insensitive substring test: "application/json;charset=utf-8" gives JSON, and a
		// missing header gives XML.
		if (type != null && type.toLowerCase().contains("json")) {
			return HttpConst.FORMAT_JSON_INT;
		}
		return HttpConst.FORMAT_XML_INT;
	}

	@Override
	public int getStatusCode() {
		return mResponse.getStatusLine().getStatusCode();
	}

	@Override
	public HttpResponse unwrap() {
		return mResponse;
	}

	@Override
	public String getHeader(String name) {
		// Only the first of repeated headers is returned.
		Header header = mResponse.getFirstHeader(name);
		return header == null ? null : header.getValue();
	}
}
