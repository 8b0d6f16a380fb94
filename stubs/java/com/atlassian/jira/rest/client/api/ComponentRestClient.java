// Stand-in for the Jira REST Java client: component calls.
package com.atlassian.jira.rest.client.api;

import com.atlassian.jira.rest.client.api.domain.Component;
import com.atlassian.jira.rest.client.api.domain.input.ComponentInput;
import com.atlassian.util.concurrent.Promise;

import java.net.URI;

public interface ComponentRestClient {

	/** GET the component at its self URI (…/rest/api/2/component/{id}). */
	Promise<Component> getComponent(URI componentUri);

	/** POST component in the given project. */
	Promise<Component> createComponent(String projectKey, ComponentInput componentInput);
}
