// Stand-in for the Jira REST Java client: reads a full project {key, id, name, lead, avatarUrls, versions[],
// components[], issueTypes[]}.
package com.atlassian.jira.rest.client.internal.json;

import com.atlassian.jira.rest.client.api.OptionalIterable;
import com.atlassian.jira.rest.client.api.domain.BasicComponent;
import com.atlassian.jira.rest.client.api.domain.IssueType;
import com.atlassian.jira.rest.client.api.domain.Project;
import com.atlassian.jira.rest.client.api.domain.Version;

import java.util.Collections;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ProjectJsonParser implements JsonObjectParser<Project> {
	private final BasicUserJsonParser userParser = new BasicUserJsonParser();
	private final GenericJsonArrayParser<Version> versionsParser = GenericJsonArrayParser.create(new VersionJsonParser());
	private final GenericJsonArrayParser<BasicComponent> componentsParser = GenericJsonArrayParser
			.create(new BasicComponentJsonParser());
	private final GenericJsonArrayParser<IssueType> issueTypesParser = GenericJsonArrayParser
			.create(new IssueTypeJsonParser());

	@Override
	public Project parse(JSONObject json) throws JSONException {
		JSONArray versions = json.optJSONArray("versions");
		JSONArray components = json.optJSONArray("components");
		JSONArray issueTypes = json.optJSONArray("issueTypes");
		// In this stub "versions" and "components" may be absent and give empty lists, while the
		// public parser reads both with getJSONArray and fails without them; it also reads "self",
		// "description" and "roles", which this stub skips.
		return new Project(json.getString("key"),
				JsonParseUtil.getOptionalLong(json, "id"), JsonParseUtil.getOptionalString(json, "name"),
				userParser.parse(JsonParseUtil.getOptionalJsonObject(json, "lead")),
				JsonParseUtil.getOptionalJsonObject(json, "avatarUrls"),
				versions != null ? versionsParser.parse(versions) : Collections.<Version> emptyList(),
				components != null ? componentsParser.parse(components) : Collections.<BasicComponent> emptyList(),
				issueTypes != null ? new OptionalIterable<IssueType>(issueTypesParser.parse(issueTypes))
						: OptionalIterable.<IssueType> absent());
	}
}
