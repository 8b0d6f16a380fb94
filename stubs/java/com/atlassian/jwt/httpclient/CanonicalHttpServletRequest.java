// Stand-in for the Atlassian JWT library: a servlet request seen as a canonical request.
package com.atlassian.jwt.httpclient;

import com.atlassian.jwt.CanonicalHttpRequest;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class CanonicalHttpServletRequest implements CanonicalHttpRequest {

	private final HttpServletRequest request;

	public CanonicalHttpServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	@Override
	public String getMethod() {
		return request.getMethod();
	}

	/** The request URI without the context path. */
	@Override
	public String getRelativePath() {
		String uri = request.getRequestURI();
		String contextPath = request.getContextPath();
		if (contextPath != null && uri.startsWith(contextPath)) {
			uri = uri.substring(contextPath.length());
		}
		return uri;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return request.getParameterMap();
	}
}
