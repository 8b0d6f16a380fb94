// Stand-in for the Jira REST Java client: signs or otherwise prepares each outgoing request.
package com.atlassian.jira.rest.client.api;

import com.atlassian.httpclient.api.Request;

public interface AuthenticationHandler {

	/**
	 * Called once for every request, right before it is sent.
	 */
	void configure(Request request);
}
