// Stand-in for the Jira REST Java client: the entry point to the sub-clients.
package com.atlassian.jira.rest.client.api;

import java.io.Closeable;
import java.io.IOException;

public interface JiraRestClient extends Closeable {

	IssueRestClient getIssueClient();

	ProjectRestClient getProjectClient();

	UserRestClient getUserClient();

	SearchRestClient getSearchClient();

	MetadataRestClient getMetadataClient();

	VersionRestClient getVersionRestClient();

	ComponentRestClient getComponentClient();

	/**
	 * Releases the underlying HTTP client.
	 */
	void close() throws IOException;
}
