// Stand-in for the Jira REST Java client: reads a filter {id, name, description, jql, owner}.
package com.atlassian.jira.rest.client.internal.json;

import com.atlassian.jira.rest.client.api.domain.Filter;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class FilterJsonParser implements JsonObjectParser<Filter> {
	private final BasicUserJsonParser userParser = new BasicUserJsonParser();

	@Override
	public Filter parse(JSONObject json) throws JSONException {
		return new Filter(JsonParseUtil.getOptionalLong(json, "id"),
				json.getString("name"), JsonParseUtil.getOptionalString(json, "description"),
				JsonParseUtil.getOptionalString(json, "jql"),
				userParser.parse(JsonParseUtil.getOptionalJsonObject(json, "owner")));
	}
}
