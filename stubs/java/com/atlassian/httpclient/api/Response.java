// Stand-in for atlassian-httpclient-api: a received HTTP response (status, body text).
package com.atlassian.httpclient.api;

public class Response {
	private final int statusCode;
	private final String statusText;
	private final String entity;

	public Response(int statusCode, String statusText, String entity) {
		this.statusCode = statusCode;
		this.statusText = statusText;
		this.entity = entity;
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
}
