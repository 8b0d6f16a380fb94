// Stand-in for atlassian-httpclient-api: the client that creates requests.
package com.atlassian.httpclient.api;

import java.net.URI;

public interface HttpClient {

	/**
	 * A new GET-by-default request to the given URI; nothing is sent until get(), post(), put() or
	 * delete() is called on it.
	 */
	Request newRequest(URI uri);
}
