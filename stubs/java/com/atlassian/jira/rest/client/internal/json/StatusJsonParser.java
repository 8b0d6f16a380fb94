// Stand-in for the Jira REST Java client: reads a status {id, name, description, iconUrl}.
package com.atlassian.jira.rest.client.internal.json;

import com.atlassian.jira.rest.client.api.domain.Status;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class StatusJsonParser implements JsonObjectParser<Status> {
	@Override
	public Status parse(JSONObject json) throws JSONException {
		return new Status(JsonParseUtil.getOptionalLong(json, "id"),
				json.getString("name"), JsonParseUtil.getOptionalString(json, "description"),
				JsonParseUtil.getOptionalURI(json, "iconUrl"));
	}
}
