// Stand-in for the Jira REST Java client: reads a field schema {type, custom} (all optional).
package com.atlassian.jira.rest.client.internal.json;

import com.atlassian.jira.rest.client.api.domain.FieldSchema;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class FieldSchemaJsonParser implements JsonObjectParser<FieldSchema> {
	@Override
	public FieldSchema parse(JSONObject json) throws JSONException {
		return new FieldSchema(JsonParseUtil.getOptionalString(json, "type"),
				JsonParseUtil.getOptionalString(json, "custom"));
	}
}
