// Stand-in for the Jira REST Java client: reads a component summary {id, name}.
package com.atlassian.jira.rest.client.internal.json;

import com.atlassian.jira.rest.client.api.domain.BasicComponent;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class BasicComponentJsonParser implements JsonObjectParser<BasicComponent> {
	@Override
	public BasicComponent parse(JSONObject json) throws JSONException {
		return new BasicComponent(JsonParseUtil.getOptionalLong(json, "id"), json.getString("name"));
	}
}
