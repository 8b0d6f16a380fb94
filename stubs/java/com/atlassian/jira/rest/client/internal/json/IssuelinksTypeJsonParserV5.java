// Stand-in for the Jira REST Java client: reads an issue link type {id, name, inward}.
package com.atlassian.jira.rest.client.internal.json;

import com.atlassian.jira.rest.client.api.domain.IssuelinksType;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class IssuelinksTypeJsonParserV5 implements JsonObjectParser<IssuelinksType> {
	@Override
	public IssuelinksType parse(JSONObject json) throws JSONException {
		return new IssuelinksType(json.getString("id"),
				json.getString("name"), json.getString("inward"));
	}
}
