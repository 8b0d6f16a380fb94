// Stand-in for the Jira REST Java client: builds a client for one server and authentication.
package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.jira.rest.client.api.AuthenticationHandler;
import com.atlassian.jira.rest.client.api.JiraRestClient;

import java.net.URI;

public class AsynchronousJiraRestClientFactory {

	public JiraRestClient create(URI serverUri, AuthenticationHandler authenticationHandler) {
		DisposableHttpClient httpClient = new AsynchronousHttpClientFactory().createClient(serverUri,
				authenticationHandler);
		return new AsynchronousJiraRestClient(serverUri, httpClient);
	}
}
