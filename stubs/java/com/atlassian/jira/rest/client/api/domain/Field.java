// Stand-in for the Jira REST Java client: a field as listed by GET field.
package com.atlassian.jira.rest.client.api.domain;

public class Field {
	private final String id;
	private final String name;
	private final FieldType fieldType;
	private final boolean orderable;
	private final boolean navigable;
	private final boolean searchable;
	private final FieldSchema schema;

	public Field(String id, String name, FieldType fieldType, boolean orderable, boolean navigable,
			boolean searchable, FieldSchema schema) {
		this.id = id;
		this.name = name;
		this.fieldType = fieldType;
		this.orderable = orderable;
		this.navigable = navigable;
		this.searchable = searchable;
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

	public boolean isOrderable() {
		return orderable;
	}

	public boolean isNavigable() {
		return navigable;
	}

	public boolean isSearchable() {
		return searchable;
	}

	/** null when the answer has no schema */
	public FieldSchema getSchema() {
		return schema;
	}
}
