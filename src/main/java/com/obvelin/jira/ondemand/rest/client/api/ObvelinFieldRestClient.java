package com.obvelin.jira.ondemand.rest.client.api;

import com.atlassian.util.concurrent.Promise;
import com.obvelin.jira.ondemand.rest.client.api.domain.input.ObvelinFieldInput;

/**
 * Field operations beyond the standard client; each call returns a Promise that resolves when the
 * server responds.
 */
public interface ObvelinFieldRestClient {

	/**
	 * Create a new field in Jira system.
	 * 
	 * @param fieldInput
	 *            Field input
	 */
	Promise<Void> createField(ObvelinFieldInput fieldInput);

	/**
	 * Associate specified field to default screen of Jira system.
	 * 
	 * @param fieldId
	 *            Field ID
	 */
	Promise<Void> associateWithDefaultScreen(String fieldId);
}
