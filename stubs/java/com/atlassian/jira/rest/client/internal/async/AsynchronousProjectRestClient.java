// Stand-in for the Jira REST Java client: project calls on <server>/rest/api/2.
package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.httpclient.api.HttpClient;
import com.atlassian.jira.rest.client.api.ProjectRestClient;
import com.atlassian.jira.rest.client.api.domain.BasicProject;
import com.atlassian.jira.rest.client.api.domain.Project;
import com.atlassian.jira.rest.client.internal.json.BasicProjectJsonParser;
import com.atlassian.jira.rest.client.internal.json.GenericJsonArrayParser;
import com.atlassian.jira.rest.client.internal.json.ProjectJsonParser;
import com.atlassian.util.concurrent.Promise;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

public class AsynchronousProjectRestClient extends AbstractAsynchronousRestClient implements ProjectRestClient {
	private final URI baseUri;
	private final GenericJsonArrayParser<BasicProject> projectsParser = GenericJsonArrayParser
			.create(new BasicProjectJsonParser());
	private final ProjectJsonParser projectParser = new ProjectJsonParser();

	public AsynchronousProjectRestClient(URI baseUri, HttpClient client) {
		super(client);
		this.baseUri = baseUri;
	}

	@Override
	public Promise<Iterable<BasicProject>> getAllProjects() {
		return getAndParse(UriBuilder.fromUri(baseUri).path("project").build(), projectsParser);
	}

	/**
	 * Projects can be looked up only by key in this stub; the library's client can also fetch a
	 * project by its URI.
	 */
	@Override
	public Promise<Project> getProject(String key) {
		return getAndParse(UriBuilder.fromUri(baseUri).path("project").path(key).build(), projectParser);
	}
}
