// Stand-in for the Jira REST Java client: component summary.
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

public class BasicComponent {
	private final URI self;
	private final Long id;
	private final String name;
	private final String description;

	public BasicComponent(URI self, Long id, String name, String description) {
		this.self = self;
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public URI getSelf() {
		return self;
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
