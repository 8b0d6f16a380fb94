/*
 * Builds the extended Jira client in place of the standard one. The create override makes an
 * authenticated asynchronous HTTP client for the server URI and hands it to
 * ObvelinAsynchronousJiraRestClient, so the standard and extra clients share that single
 * connection and authentication.
 */
package com.obvelin.jira.ondemand.rest.client.internal.async;

import com.atlassian.jira.rest.client.api.AuthenticationHandler;
import com.atlassian.jira.rest.client.api.JiraRestClient;
import com.atlassian.jira.rest.client.internal.async.AsynchronousHttpClientFactory;
import com.atlassian.jira.rest.client.internal.async.AsynchronousJiraRestClientFactory;
import com.atlassian.jira.rest.client.internal.async.DisposableHttpClient;

import java.net.URI;

public class ObvelinAsynchronousJiraRestClientFactory extends AsynchronousJiraRestClientFactory {

	/**
	 * Returns a ObvelinAsynchronousJiraRestClient typed as JiraRestClient; callers must cast it to
	 * reach the extra clients.
	 */
	@Override
	public JiraRestClient create(URI serverUri, AuthenticationHandler authenticationHandler) {
		// Each call makes a new HTTP client, configured with the given authentication handler, so
		// separate create calls share no connection state.
		final DisposableHttpClient httpClient = new AsynchronousHttpClientFactory().createClient(serverUri, authenticationHandler);
		return new ObvelinAsynchronousJiraRestClient(serverUri, httpClient);
	}

}
