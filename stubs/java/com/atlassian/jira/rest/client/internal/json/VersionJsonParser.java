// Stand-in for the Jira REST Java client: reads a version {self, id, name, description, archived, released,
// releaseDate, startDate, projectId}.
package com.atlassian.jira.rest.client.internal.json;

import com.atlassian.jira.rest.client.api.domain.Version;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.joda.time.DateTime;

public class VersionJsonParser implements JsonObjectParser<Version> {
	@Override
	public Version parse(JSONObject json) throws JSONException {
		return new Version(JsonParseUtil.getOptionalURI(json, "self"), JsonParseUtil.getOptionalLong(json, "id"),
				json.getString("name"), JsonParseUtil.getOptionalString(json, "description"),
				json.optBoolean("archived"), json.optBoolean("released"), date(json, "releaseDate"),
				date(json, "startDate"), JsonParseUtil.getOptionalLong(json, "projectId"));
	}

	private static DateTime date(JSONObject json, String key) {
		String s = JsonParseUtil.getOptionalString(json, key);
		if (s == null || s.isEmpty()) {
			return null;
		}
		// "yyyy-MM-dd"; a full timestamp is accepted too
		return s.length() > 10 ? JsonParseUtil.parseDateTime(s) : JsonParseUtil.parseDate(s);
	}
}
