// Stand-in for the Jira REST Java client: a parser of a JSON object.
package com.atlassian.jira.rest.client.internal.json;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public interface JsonObjectParser<T> extends JsonParser<JSONObject, T> {
	T parse(JSONObject json) throws JSONException;
}
