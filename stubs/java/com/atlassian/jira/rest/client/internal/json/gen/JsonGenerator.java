// Stand-in for the Jira REST Java client: turns a bean into the JSON object sent as a request body.
package com.atlassian.jira.rest.client.internal.json.gen;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public interface JsonGenerator<T> {
	JSONObject generate(T bean) throws JSONException;
}
