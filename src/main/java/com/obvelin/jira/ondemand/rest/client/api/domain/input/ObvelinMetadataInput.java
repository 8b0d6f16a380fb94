/*
 * Carries an issue key plus the metadata to write to that issue, in one of two forms. The map
 * constructor and create() fill only the nested map and leave the JSON object null; the JSONObject
 * constructor does the reverse. Consumers must therefore check which getter returns a value.
 */
package com.obvelin.jira.ondemand.rest.client.api.domain.input;

import java.util.Map;

import org.codehaus.jettison.json.JSONObject;

/**
 * Data holder for issue metadata update.
 * 
 */
public class ObvelinMetadataInput {
	private String issueKey;
	private Map<String, Map<String, Object>> metadata;
	private JSONObject data;

	public ObvelinMetadataInput(String issueKey,
			Map<String, Map<String, Object>> metadata) {
		this.issueKey = issueKey;
		this.metadata = metadata;
	}
	
	public ObvelinMetadataInput(String issueKey, JSONObject data) {
		this.issueKey = issueKey;
		this.data = data;
	}
	
	public static ObvelinMetadataInput create(String issueKey,
			Map<String, Map<String, Object>> metadata) {
		return new ObvelinMetadataInput(issueKey, metadata);
	}

	public Map<String, Map<String, Object>> getMetadata() {
		return metadata;
	}
	
	public JSONObject getJSONMetadata() {
		return data;
	}

	public String getIssueKey() {
		return issueKey;
	}
}
