package com.obvelin.jira.ondemand.rest.client.api.domain;

/**
 * Describe a workflow.
 */
public class Workflow {
	private final String name;
	private final boolean isDefault;

	/**
	 * isDefault comes from the JSON member "default". The description is not kept: nothing reads it.
	 */
	public Workflow(String name, String description, boolean isDefault) {
		this.name = name;
		this.isDefault = isDefault;
	}

	public String getName() {
		return name;
	}

	public boolean isDefault() {
		return isDefault;
	}
}
