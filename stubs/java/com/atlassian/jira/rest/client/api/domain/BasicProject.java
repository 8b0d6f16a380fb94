// Stand-in for the Jira REST Java client: project summary (key, id, name).
package com.atlassian.jira.rest.client.api.domain;

public class BasicProject {
	private final String key;
	private final Long id;
	private final String name;

	public BasicProject(String key, Long id, String name) {
		this.key = key;
		this.id = id;
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
