/*
 * Reads a JSON object into an Integer, taken from its issuesUnresolvedCount key, by way of the
 * REST client's JsonObjectParser contract.
 */
package com.obvelin.jira.ondemand.rest.client.internal.json;

import com.atlassian.jira.rest.client.internal.json.FieldSchemaJsonParser;
import com.atlassian.jira.rest.client.internal.json.JsonObjectParser;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ObvelinFieldJsonParser implements JsonObjectParser<Integer> {

	private final FieldSchemaJsonParser schemaJsonParser = new FieldSchemaJsonParser();

	public Integer parse(JSONObject json) throws JSONException {
		// getInt throws JSONException when the key is missing or its value cannot be read as a
		// number.
		return json.getInt("issuesUnresolvedCount");
	}
}
