/*
 * Sends field requests to Jira over the shared asynchronous HTTP client: it creates fields and
 * adds a field to the default screen. Both methods build their URI from the base URI held at
 * construction and return the Promise from the inherited post helpers without waiting.
 */
package com.obvelin.jira.ondemand.rest.client.internal.async;

import com.atlassian.httpclient.api.HttpClient;
import com.atlassian.jira.rest.client.internal.async.AbstractAsynchronousRestClient;
import com.atlassian.util.concurrent.Promise;
import com.obvelin.jira.ondemand.rest.client.api.ObvelinFieldRestClient;
import com.obvelin.jira.ondemand.rest.client.api.domain.input.ObvelinFieldInput;
import com.obvelin.jira.ondemand.rest.client.internal.json.gen.ObvelinFieldInputJsonGenerator;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

public class ObvelinAsynchronousFieldRestClient extends
		AbstractAsynchronousRestClient implements ObvelinFieldRestClient {

	private URI baseUri;

	public ObvelinAsynchronousFieldRestClient(URI baseUri, HttpClient client) {
		super(client);
		this.baseUri = baseUri;
	}

	/**
	 * Posts the field definition to the field endpoint, serialized by
	 * ObvelinFieldInputJsonGenerator; the Promise completes when the server answers.
	 */
	@Override
	public Promise<Void> createField(ObvelinFieldInput field) {
		// Resolves to baseUri plus "field", e.g. /rest/api/2/field when the base comes from
		// ObvelinAsynchronousJiraRestClient.
		UriBuilder uriBuilder = UriBuilder.fromUri(baseUri).path("field");
		return post(uriBuilder.build(), field,
				new ObvelinFieldInputJsonGenerator());
	}

	@Override
	public Promise<Void> associateWithDefaultScreen(String fieldId) {
		// The field ID is joined straight into the path, so "customfield_10001" gives
		// screens/addToDefault/customfield_10001 under the base URI; the request is a POST with no
		// body.
		UriBuilder uriBuilder = UriBuilder.fromUri(baseUri).path("screens/addToDefault/" + fieldId);
		return post(uriBuilder.build());
	}
}
