// Stand-in for the Jira REST Java client: reads a user summary {name, displayName}.
package com.atlassian.jira.rest.client.internal.json;

import com.atlassian.jira.rest.client.api.domain.BasicUser;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class BasicUserJsonParser implements JsonObjectParser<BasicUser> {
	@Override
	public BasicUser parse(JSONObject json) throws JSONException {
		if (json == null) {
			return null;
		}
		return new BasicUser(json.getString("name"),
				JsonParseUtil.getOptionalString(json, "displayName"));
	}
}
