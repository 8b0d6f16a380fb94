// Stand-in for the Jira REST Java client: the "schema" of a field.
package com.atlassian.jira.rest.client.api.domain;

public class FieldSchema {
	private final String type;
	private final String items;
	private final String custom;

	public FieldSchema(String type, String items, String custom) {
		this.type = type;
		this.items = items;
		this.custom = custom;
	}

	/** e.g. "number", "date", "datetime", "string", "array" */
	public String getType() {
		return type;
	}

	public String getItems() {
		return items;
	}

	/** custom field type key, e.g. "com.atlassian.jira.plugin.system.customfieldtypes:float" */
	public String getCustom() {
		return custom;
	}
}
