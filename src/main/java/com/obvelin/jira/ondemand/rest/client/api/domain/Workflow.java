package com.obvelin.jira.ondemand.rest.client.api.domain;

/**
 * Describe a workflow.
 */
public class Workflow {
	private final String name;
	private final String description;
	private final boolean isDefault;

	/**
	 * isDefault comes from the JSON member "default".
	 */
	public Workflow(String name, String description, boolean isDefault) {
		this.name = name;
		this.description = description;
		this.isDefault = isDefault;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isDefault() {
		return isDefault;
	}
}
