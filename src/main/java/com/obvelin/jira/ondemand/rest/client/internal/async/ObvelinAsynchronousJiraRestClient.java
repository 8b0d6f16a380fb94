/*
 * Extends the standard asynchronous Jira client with four Obvelin clients that sit next to the
 * standard ones. The superclass constructor runs first and builds the standard clients; the
 * constructor then derives the /rest/api/2 base URI and gives it, with the same HTTP client, to
 * each extra client. The getters return these instances, which are created once per client and
 * shared by all callers.
 */
package com.obvelin.jira.ondemand.rest.client.internal.async;

import com.atlassian.jira.rest.client.internal.async.AsynchronousJiraRestClient;
import com.atlassian.jira.rest.client.internal.async.DisposableHttpClient;
import com.obvelin.jira.ondemand.rest.client.api.ObvelinFieldRestClient;
import com.obvelin.jira.ondemand.rest.client.api.ObvelinIssueRestClient;
import com.obvelin.jira.ondemand.rest.client.api.ObvelinSearchRestClient;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

/**
 * Adds the Obvelin clients next to the standard ones; all of them share the same HTTP client.
 */
public class ObvelinAsynchronousJiraRestClient extends AsynchronousJiraRestClient {
	
	protected ObvelinFieldRestClient obvelinFieldRestClient;
	protected ObvelinIssueRestClient obvelinIssueRestClient;
	protected ObvelinSearchRestClient obvelinSearchRestClient;
	/**
	 * Typed as the concrete metadata client rather than its interface, so its getter exposes the
	 * concrete type.
	 */
	protected ObvelinAsynchronousMetadataRestClient obvelinMetadataClient;
	
	public ObvelinAsynchronousJiraRestClient(URI serverUri,
			DisposableHttpClient httpClient) {
		super(serverUri, httpClient);
		// Appends the API path to the server URI, so a server at /jira gives /jira/rest/api/2.
		URI baseUri = UriBuilder.fromUri(serverUri).path("/rest/api/2").build();
		obvelinFieldRestClient = new ObvelinAsynchronousFieldRestClient(baseUri, httpClient);
		obvelinIssueRestClient = new ObvelinAsynchronousIssueRestClient(baseUri, httpClient);
		obvelinSearchRestClient = new ObvelinAsynchronousSearchRestClient(baseUri, httpClient);
		// The metadata client also receives the bare server URI, unlike the other three, which get
		// only the base URI.
		obvelinMetadataClient = new ObvelinAsynchronousMetadataRestClient(serverUri, baseUri, httpClient);
	}
	
	public ObvelinFieldRestClient getObvelinFieldRestClient() {
		return obvelinFieldRestClient;
	}
	
	public ObvelinIssueRestClient getObvelinIssueRestClient() {
		return obvelinIssueRestClient;
	}
	
	public ObvelinSearchRestClient getObvelinSearchRestClient() {
		return obvelinSearchRestClient;
	}
	
	public ObvelinAsynchronousMetadataRestClient getObvelinMetadataClient() {
		return obvelinMetadataClient;
	}
	
}
