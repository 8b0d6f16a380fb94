// Stand-in for the Jira REST Java client: reads a component {self, id, name, description, lead, assigneeType}.
package com.atlassian.jira.rest.client.internal.json;

import com.atlassian.jira.rest.client.api.domain.Component;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ComponentJsonParser implements JsonObjectParser<Component> {
	private final BasicUserJsonParser userParser = new BasicUserJsonParser();

	@Override
	public Component parse(JSONObject json) throws JSONException {
		return new Component(JsonParseUtil.getOptionalURI(json, "self"), JsonParseUtil.getOptionalLong(json, "id"),
				json.getString("name"), JsonParseUtil.getOptionalString(json, "description"),
				userParser.parse(JsonParseUtil.getOptionalJsonObject(json, "lead")),
				JsonParseUtil.getOptionalString(json, "assigneeType"));
	}
}
