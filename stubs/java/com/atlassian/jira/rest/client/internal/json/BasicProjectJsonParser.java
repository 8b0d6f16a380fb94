// Stand-in for the Jira REST Java client: reads a project summary {key, id, name}.
package com.atlassian.jira.rest.client.internal.json;

import com.atlassian.jira.rest.client.api.domain.BasicProject;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class BasicProjectJsonParser implements JsonObjectParser<BasicProject> {
	@Override
	public BasicProject parse(JSONObject json) throws JSONException {
		return new BasicProject(json.getString("key"),
				JsonParseUtil.getOptionalLong(json, "id"), JsonParseUtil.getOptionalString(json, "name"));
	}
}
