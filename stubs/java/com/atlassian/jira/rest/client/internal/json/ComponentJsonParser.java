// Stand-in for the Jira REST Java client: reads a component {id, name}.
package com.atlassian.jira.rest.client.internal.json;

import com.atlassian.jira.rest.client.api.domain.Component;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ComponentJsonParser implements JsonObjectParser<Component> {
	@Override
	public Component parse(JSONObject json) throws JSONException {
		return new Component(JsonParseUtil.getOptionalLong(json, "id"), json.getString("name"));
	}
}
