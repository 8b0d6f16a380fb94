// Stand-in for the Jira REST Java client: reads a resolution {id, name, description}.
package com.atlassian.jira.rest.client.internal.json;

import com.atlassian.jira.rest.client.api.domain.Resolution;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ResolutionJsonParser implements JsonObjectParser<Resolution> {
	@Override
	public Resolution parse(JSONObject json) throws JSONException {
		return new Resolution(JsonParseUtil.getOptionalLong(json, "id"),
				json.getString("name"), JsonParseUtil.getOptionalString(json, "description"));
	}
}
