// Stand-in for the Jira REST Java client: one issue as read from GET issue/{idOrKey} or a search.
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

import org.codehaus.jettison.json.JSONObject;

/**
 * Keeps the raw "fields" object of the REST answer instead of typed members: readers take the
 * values they need from it (system fields by name, custom fields by their "customfield_NNNNN" id).
 * The "names" object (field id to display name) is kept when the answer was expanded with it.
 */
public class Issue extends BasicIssue {
	private final JSONObject fieldsJson;
	private final JSONObject namesJson;

	public Issue(URI self, String key, Long id, JSONObject fieldsJson, JSONObject namesJson) {
		super(self, key, id);
		this.fieldsJson = fieldsJson != null ? fieldsJson : new JSONObject();
		this.namesJson = namesJson;
	}

	/**
	 * Never null; empty when the answer carried no fields.
	 */
	public JSONObject getFieldsJson() {
		return fieldsJson;
	}

	/**
	 * Null unless the issue was fetched with expand=names.
	 */
	public JSONObject getNamesJson() {
		return namesJson;
	}
}
