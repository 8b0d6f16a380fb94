// Stand-in for the Jira REST Java client: user calls on <server>/rest/api/2.
package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.httpclient.api.HttpClient;
import com.atlassian.jira.rest.client.api.UserRestClient;
import com.atlassian.jira.rest.client.api.domain.User;
import com.atlassian.jira.rest.client.internal.json.UserJsonParser;
import com.atlassian.util.concurrent.Promise;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

public class AsynchronousUserRestClient extends AbstractAsynchronousRestClient implements UserRestClient {
	private final URI baseUri;
	private final UserJsonParser userParser = new UserJsonParser();

	public AsynchronousUserRestClient(URI baseUri, HttpClient client) {
		super(client);
		this.baseUri = baseUri;
	}

	@Override
	public Promise<User> getUser(String username) {
		URI uri = UriBuilder.fromUri(baseUri).path("user").queryParam("username", username)
				.queryParam("expand", "groups").build();
		return getAndParse(uri, userParser);
	}
}
