// Stand-in for the Jira REST Java client: one issue as read from GET issue/{idOrKey} or a search.
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

import org.codehaus.jettison.json.JSONObject;

/**
 * Keeps the raw "fields" object of the REST answer instead of typed members: readers take the
 * values they need from it (system fields by name, custom fields by their "customfield_NNNNN" id).
 */
public class Issue extends BasicIssue {
	private final JSONObject fieldsJson;

	public Issue(URI self, String key, Long id, JSONObject fieldsJson) {
		super(self, key, id);
		this.fieldsJson = fieldsJson != null ? fieldsJson : new JSONObject();
	}

	/**
	 * Never null; empty when the answer carried no fields.
	 */
	public JSONObject getFieldsJson() {
		return fieldsJson;
	}
}
