package com.github.ignition.support.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;

/**
 * Wraps an HttpClient HttpResponse. unwrap() returns that underlying response for anything this
 * interface does not expose.
 */
public interface IgnitedHttpResponse {
    /**
     * @return The response body decoded as a byte[].
     */
    public byte[] getResponseBodyAsBytes() throws IOException;

    /**
     * @return The response body decoded as a String.
     */
    public String getResponseBodyAsString() throws IOException;

    /**
     * @return The response body decoded as an InputStream.
     */
    public InputStream getResponseBody() throws IOException;

    public int getResponseFormat();

    /**
     * @return The status code
     */
    public int getStatusCode();

    /**
     * @return the underlying response
     */
    public HttpResponse unwrap();

    String getHeader(String name);
}
