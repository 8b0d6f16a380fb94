// Stand-in for the Jira REST Java client: an HTTP client that holds resources until destroy().
package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.httpclient.api.HttpClient;

public interface DisposableHttpClient extends HttpClient {
	void destroy() throws Exception;
}
