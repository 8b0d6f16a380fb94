// Stand-in for the Jira REST Java client: a parser of one JSON value (object or array) into a domain value.
package com.atlassian.jira.rest.client.internal.json;

import org.codehaus.jettison.json.JSONException;

public interface JsonParser<INPUT, T> {
	T parse(INPUT json) throws JSONException;
}
