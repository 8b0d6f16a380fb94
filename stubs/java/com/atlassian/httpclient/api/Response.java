// Stand-in for atlassian-httpclient-api: a received HTTP response (status, headers, body text).
package com.atlassian.httpclient.api;

import java.util.Collections;
import java.util.Map;

public class Response {
	private final int statusCode;
	private final String statusText;
	private final String entity;
	private final Map<String, String> headers;

	public Response(int statusCode, String statusText, String entity, Map<String, String> headers) {
		this.statusCode = statusCode;
		this.statusText = statusText;
		this.entity = entity;
		this.headers = headers != null ? headers : Collections.<String, String> emptyMap();
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusText() {
		return statusText;
	}

	/**
	 * The body as text (UTF-8); empty string when there was none.
	 */
	public String getEntity() {
		return entity;
	}

	/**
	 * Header value by case-insensitive name, or null.
	 */
	public String getHeader(String name) {
		for (Map.Entry<String, String> e : headers.entrySet()) {
			if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
				return e.getValue();
			}
		}
		return null;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
