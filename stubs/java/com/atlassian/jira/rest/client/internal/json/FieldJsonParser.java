// Stand-in for the Jira REST Java client: reads a field {id, name, custom, schema}.
package com.atlassian.jira.rest.client.internal.json;

import com.atlassian.jira.rest.client.api.domain.Field;
import com.atlassian.jira.rest.client.api.domain.FieldSchema;
import com.atlassian.jira.rest.client.api.domain.FieldType;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * This stub ignores "orderable", "navigable" and "searchable", which the public parser also reads
 * into the field.
 */
public class FieldJsonParser implements JsonObjectParser<Field> {
	private final FieldSchemaJsonParser schemaParser = new FieldSchemaJsonParser();

	@Override
	public Field parse(JSONObject json) throws JSONException {
		JSONObject schemaJson = JsonParseUtil.getOptionalJsonObject(json, "schema");
		FieldSchema schema = schemaJson != null ? schemaParser.parse(schemaJson) : null;
		return new Field(json.getString("id"), json.getString("name"),
				json.optBoolean("custom") ? FieldType.CUSTOM : FieldType.JIRA, schema);
	}
}
