/*
 * Wraps the JSON metadata of a metadata input under the single key "update". The object it returns
 * has only that key, as the JsonGenerator contract expects.
 */
package com.obvelin.jira.ondemand.rest.client.internal.json.gen;

import com.atlassian.jira.rest.client.internal.json.gen.JsonGenerator;
import com.obvelin.jira.ondemand.rest.client.api.domain.input.ObvelinMetadataInput;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * JSON generator for {@link ObvelinMetadataInput}.
 */
public class ObvelinMetadataInputJsonGenerator implements
		JsonGenerator<ObvelinMetadataInput> {

	public JSONObject generate(ObvelinMetadataInput metadataInput)
			throws JSONException {
		final JSONObject jsonObject = new JSONObject();
		// The metadata is placed as it is, with nothing added, renamed or checked.
		jsonObject.put("update", metadataInput.getJSONMetadata());
		return jsonObject;
	}

}
