// Stand-in for the Jira REST Java client: reads an issue type {self, id, name, subtask, description, iconUrl}.
package com.atlassian.jira.rest.client.internal.json;

import com.atlassian.jira.rest.client.api.domain.IssueType;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class IssueTypeJsonParser implements JsonObjectParser<IssueType> {
	@Override
	public IssueType parse(JSONObject json) throws JSONException {
		return new IssueType(JsonParseUtil.getOptionalURI(json, "self"), JsonParseUtil.getOptionalLong(json, "id"),
				json.getString("name"), json.optBoolean("subtask"), JsonParseUtil.getOptionalString(json, "description"),
				JsonParseUtil.getOptionalURI(json, "iconUrl"));
	}
}
