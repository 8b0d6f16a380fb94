// Stand-in for the Jira REST Java client: reads a priority {id, name, statusColor, description, iconUrl}.
package com.atlassian.jira.rest.client.internal.json;

import com.atlassian.jira.rest.client.api.domain.Priority;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PriorityJsonParser implements JsonObjectParser<Priority> {
	@Override
	public Priority parse(JSONObject json) throws JSONException {
		return new Priority(JsonParseUtil.getOptionalLong(json, "id"),
				json.getString("name"), JsonParseUtil.getOptionalString(json, "statusColor"),
				JsonParseUtil.getOptionalString(json, "description"), JsonParseUtil.getOptionalURI(json, "iconUrl"));
	}
}
