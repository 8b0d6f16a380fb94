// Stand-in for the Jira REST Java client: parses every element of a JSON array with an object parser.
package com.atlassian.jira.rest.client.internal.json;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class GenericJsonArrayParser<T> implements JsonArrayParser<Iterable<T>> {
	private final JsonObjectParser<T> elementParser;

	public GenericJsonArrayParser(JsonObjectParser<T> elementParser) {
		this.elementParser = elementParser;
	}

	public static <T> GenericJsonArrayParser<T> create(JsonObjectParser<T> elementParser) {
		return new GenericJsonArrayParser<T>(elementParser);
	}

	@Override
	public Iterable<T> parse(JSONArray json) throws JSONException {
		List<T> res = new ArrayList<T>(json.length());
		for (int i = 0; i < json.length(); i++) {
			res.add(elementParser.parse(json.getJSONObject(i)));
		}
		return res;
	}
}
