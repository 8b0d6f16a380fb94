// Stand-in for the Jira REST Java client: component summary.
package com.atlassian.jira.rest.client.api.domain;

public class BasicComponent {
	private final Long id;
	private final String name;

	public BasicComponent(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
