// Stand-in for the Jira REST Java client: a field as listed by GET field.
package com.atlassian.jira.rest.client.api.domain;

public class Field {
	private final String id;
	private final String name;
	private final FieldType fieldType;
	private final FieldSchema schema;

	public Field(String id, String name, FieldType fieldType, FieldSchema schema) {
		this.id = id;
		this.name = name;
		this.fieldType = fieldType;
		this.schema = schema;
	}

	/** e.g. "summary" or "customfield_10010" */
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	/** null when the answer has no schema */
	public FieldSchema getSchema() {
		return schema;
	}
}
