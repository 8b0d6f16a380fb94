// Stand-in for the Jira REST Java client: the body of POST version {name, project, description, releaseDate, archived, released}.
package com.atlassian.jira.rest.client.internal.json.gen;

import com.atlassian.jira.rest.client.api.domain.input.VersionInput;
import com.atlassian.jira.rest.client.internal.json.JsonParseUtil;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class VersionInputJsonGenerator implements JsonGenerator<VersionInput> {
	@Override
	public JSONObject generate(VersionInput version) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("name", version.getName());
		json.put("project", version.getProjectKey());
		if (version.getDescription() != null) {
			json.put("description", version.getDescription());
		}
		if (version.getReleaseDate() != null) {
			json.put("releaseDate", JsonParseUtil.formatDate(version.getReleaseDate()));
		}
		json.put("archived", version.isArchived());
		json.put("released", version.isReleased());
		return json;
	}
}
