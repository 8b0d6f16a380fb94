// Stand-in for the Jira REST Java client: reads an issue type {id, name, subtask, iconUrl}.
package com.atlassian.jira.rest.client.internal.json;

import com.atlassian.jira.rest.client.api.domain.IssueType;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class IssueTypeJsonParser implements JsonObjectParser<IssueType> {
	@Override
	public IssueType parse(JSONObject json) throws JSONException {
		return new IssueType(JsonParseUtil.getOptionalLong(json, "id"),
				json.getString("name"), json.optBoolean("subtask"),
				JsonParseUtil.getOptionalURI(json, "iconUrl"));
	}
}
