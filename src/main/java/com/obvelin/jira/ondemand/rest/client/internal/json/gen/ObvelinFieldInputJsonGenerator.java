/*
 * Builds the JSON request body for a field input. It copies four properties of the input into one
 * flat object: name, description, type and searcherKey.
 */
package com.obvelin.jira.ondemand.rest.client.internal.json.gen;

import com.atlassian.jira.rest.client.internal.json.gen.JsonGenerator;
import com.obvelin.jira.ondemand.rest.client.api.domain.input.ObvelinFieldInput;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * JSON generator for {@link ObvelinFieldInput}.
 */
public class ObvelinFieldInputJsonGenerator implements
		JsonGenerator<ObvelinFieldInput> {

	public JSONObject generate(ObvelinFieldInput fieldInput)
			throws JSONException {
		// Each call builds a new object, so bodies made by separate calls share no state.
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put("name", fieldInput.getName());
		jsonObject.put("description", fieldInput.getDescription());
		jsonObject.put("type", fieldInput.getType());
		jsonObject.put("searcherKey", fieldInput.getSearcherKey());
		return jsonObject;
	}

}
