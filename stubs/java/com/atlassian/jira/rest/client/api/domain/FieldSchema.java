// Stand-in for the Jira REST Java client: the "schema" of a field.
package com.atlassian.jira.rest.client.api.domain;

public class FieldSchema {
	private final String type;
	private final String custom;

	public FieldSchema(String type, String custom) {
		this.type = type;
		this.custom = custom;
	}

	/** e.g. "number", "date", "datetime", "string", "array" */
	public String getType() {
		return type;
	}

	/** custom field type key, e.g. "com.atlassian.jira.plugin.system.customfieldtypes:float" */
	public String getCustom() {
		return custom;
	}
}
