// Stand-in for the Atlassian JWT library: the parts of an HTTP request that go into the query string hash (qsh).
package com.atlassian.jwt;

import java.util.Map;

public interface CanonicalHttpRequest {

	/** HTTP method, e.g. "GET". */
	String getMethod();

	/** Request path without the context path of the application. */
	String getRelativePath();

	/** Query (and form) parameters, decoded. */
	Map<String, String[]> getParameterMap();
}
