// Stand-in for the Jira REST Java client: an issue resolution.
package com.atlassian.jira.rest.client.api.domain;

public class Resolution {
	private final Long id;
	private final String name;
	private final String description;

	public Resolution(Long id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
