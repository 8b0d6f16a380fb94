// Stand-in for the Jira REST Java client: the client for one Jira server, holding the
// sub-clients (all on <server>/rest/api/2).
package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.jira.rest.client.api.ComponentRestClient;
import com.atlassian.jira.rest.client.api.IssueRestClient;
import com.atlassian.jira.rest.client.api.JiraRestClient;
import com.atlassian.jira.rest.client.api.MetadataRestClient;
import com.atlassian.jira.rest.client.api.ProjectRestClient;
import com.atlassian.jira.rest.client.api.SearchRestClient;
import com.atlassian.jira.rest.client.api.UserRestClient;
import com.atlassian.jira.rest.client.api.VersionRestClient;

import java.io.IOException;
import java.net.URI;

import javax.ws.rs.core.UriBuilder;

public class AsynchronousJiraRestClient implements JiraRestClient {
	private final DisposableHttpClient httpClient;
	private final IssueRestClient issueRestClient;
	private final ProjectRestClient projectRestClient;
	private final UserRestClient userRestClient;
	private final SearchRestClient searchRestClient;
	private final MetadataRestClient metadataRestClient;
	private final VersionRestClient versionRestClient;
	private final ComponentRestClient componentRestClient;

	public AsynchronousJiraRestClient(URI serverUri, DisposableHttpClient httpClient) {
		this.httpClient = httpClient;
		// This stub pins every sub-client to /rest/api/2, while the library's client builds its
		// base URI on /rest/api/latest.
		URI baseUri = UriBuilder.fromUri(serverUri).path("/rest/api/2").build();
		issueRestClient = new AsynchronousIssueRestClient(baseUri, httpClient);
		projectRestClient = new AsynchronousProjectRestClient(baseUri, httpClient);
		userRestClient = new AsynchronousUserRestClient(baseUri, httpClient);
		searchRestClient = new AsynchronousSearchRestClient(baseUri, httpClient);
		metadataRestClient = new AsynchronousMetadataRestClient(baseUri, httpClient);
		versionRestClient = new AsynchronousVersionRestClient(baseUri, httpClient);
		componentRestClient = new AsynchronousComponentRestClient(baseUri, httpClient);
	}

	@Override
	public IssueRestClient getIssueClient() {
		return issueRestClient;
	}

	@Override
	public ProjectRestClient getProjectClient() {
		return projectRestClient;
	}

	@Override
	public UserRestClient getUserClient() {
		return userRestClient;
	}

	@Override
	public SearchRestClient getSearchClient() {
		return searchRestClient;
	}

	@Override
	public MetadataRestClient getMetadataClient() {
		return metadataRestClient;
	}

	@Override
	public VersionRestClient getVersionRestClient() {
		return versionRestClient;
	}

	@Override
	public ComponentRestClient getComponentClient() {
		return componentRestClient;
	}

	@Override
	public void close() throws IOException {
		try {
			httpClient.destroy();
		} catch (Exception e) {
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
	}
}
