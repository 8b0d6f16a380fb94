// Stand-in for the Jira REST Java client: reads one entry of an issue's "issuelinks" field
// {id, type{id, name, inward, outward}, outwardIssue{id, key, self} | inwardIssue{...}}.
package com.atlassian.jira.rest.client.internal.json;

import com.atlassian.jira.rest.client.api.domain.IssueLink;
import com.atlassian.jira.rest.client.api.domain.IssueLinkType;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class IssueLinkJsonParserV5 implements JsonObjectParser<IssueLink> {
	@Override
	public IssueLink parse(JSONObject json) throws JSONException {
		JSONObject type = json.getJSONObject("type");
		JSONObject target;
		IssueLinkType.Direction direction;
		if (json.has("outwardIssue")) {
			target = json.getJSONObject("outwardIssue");
			direction = IssueLinkType.Direction.OUTBOUND;
		} else {
			target = json.getJSONObject("inwardIssue");
			direction = IssueLinkType.Direction.INBOUND;
		}
		IssueLinkType linkType = new IssueLinkType(JsonParseUtil.getOptionalLong(type, "id"), type.getString("name"),
				direction);
		return new IssueLink(JsonParseUtil.getOptionalLong(json, "id"), target.getString("key"),
				JsonParseUtil.getSelfUri(target), linkType);
	}
}
