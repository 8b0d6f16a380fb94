// Stand-in for the Jira REST Java client: component calls on <server>/rest/api/2.
package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.httpclient.api.HttpClient;
import com.atlassian.jira.rest.client.api.ComponentRestClient;
import com.atlassian.jira.rest.client.api.domain.Component;
import com.atlassian.jira.rest.client.api.domain.input.ComponentInput;
import com.atlassian.jira.rest.client.internal.json.ComponentJsonParser;
import com.atlassian.jira.rest.client.internal.json.gen.ComponentInputJsonGenerator;
import com.atlassian.util.concurrent.Promise;
import com.atlassian.util.concurrent.Promises;
import com.atlassian.jira.rest.client.api.RestClientException;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class AsynchronousComponentRestClient extends AbstractAsynchronousRestClient implements ComponentRestClient {
	private final URI baseUri;
	private final ComponentJsonParser componentParser = new ComponentJsonParser();
	private final ComponentInputJsonGenerator componentInputGenerator = new ComponentInputJsonGenerator();

	public AsynchronousComponentRestClient(URI baseUri, HttpClient client) {
		super(client);
		this.baseUri = baseUri;
	}

	@Override
	public Promise<Component> getComponent(URI componentUri) {
		return getAndParse(componentUri, componentParser);
	}

	@Override
	public Promise<Component> createComponent(String projectKey, ComponentInput componentInput) {
		try {
			JSONObject body = componentInputGenerator.generate(componentInput);
			body.put("project", projectKey);
			return postAndParse(UriBuilder.fromUri(baseUri).path("component").build(), body, componentParser);
		} catch (JSONException e) {
			return Promises.rejected(new RestClientException(e));
		}
	}
}
