// Stand-in for the Jira REST Java client: a parser of a JSON array.
package com.atlassian.jira.rest.client.internal.json;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public interface JsonArrayParser<T> extends JsonParser<JSONArray, T> {
	T parse(JSONArray json) throws JSONException;
}
