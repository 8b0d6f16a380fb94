// Stand-in for the Jira REST Java client: reads a user {name (required), displayName, emailAddress, groups{size, items[{name}]}}.
package com.atlassian.jira.rest.client.internal.json;

import com.atlassian.jira.rest.client.api.ExpandableProperty;
import com.atlassian.jira.rest.client.api.domain.User;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class UserJsonParser implements JsonObjectParser<User> {
	@Override
	public User parse(JSONObject json) throws JSONException {
		// This stub needs only "name"; the public parser also reads the "self" link and fails when
		// it is absent.
		String name = json.getString("name");
		ExpandableProperty<String> groups = null;
		JSONObject g = JsonParseUtil.getOptionalJsonObject(json, "groups");
		if (g != null) {
			List<String> names = new ArrayList<String>();
			JSONArray items = g.optJSONArray("items");
			if (items != null) {
				for (int i = 0; i < items.length(); i++) {
					names.add(items.getJSONObject(i).getString("name"));
				}
			}
			groups = new ExpandableProperty<String>(g.optInt("size", names.size()), names);
		}
		return new User(name,
				JsonParseUtil.getOptionalString(json, "displayName"),
				JsonParseUtil.getOptionalString(json, "emailAddress"), groups);
	}
}
