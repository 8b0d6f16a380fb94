// Stand-in for the Jira REST Java client: parser of a Jira REST v2 issue object.
package com.atlassian.jira.rest.client.internal.json;

import com.atlassian.jira.rest.client.api.domain.Issue;

import java.net.URI;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Reads "id" (a numeric string or number) and "key", which are required, "self" when present,
 * and keeps "fields" as it is.
 */
public class IssueJsonParser implements JsonObjectParser<Issue> {

	public Issue parse(JSONObject issueJson) throws JSONException {
		Long id = Long.valueOf(issueJson.getString("id"));
		String key = issueJson.getString("key");
		String self = issueJson.optString("self", null);
		URI selfUri = null;
		if (self != null && self.length() > 0) {
			try {
				selfUri = new URI(self);
			} catch (Exception e) {
				throw new JSONException("Bad issue self link: " + self);
			}
		}
		return new Issue(selfUri, key, id, issueJson.optJSONObject("fields"));
	}
}
