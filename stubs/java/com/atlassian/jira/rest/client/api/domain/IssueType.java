// Stand-in for the Jira REST Java client: an issue type.
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

public class IssueType {
	private final URI self;
	private final Long id;
	private final String name;
	private final boolean subtask;
	private final String description;
	private final URI iconUri;

	public IssueType(URI self, Long id, String name, boolean subtask, String description, URI iconUri) {
		this.self = self;
		this.id = id;
		this.name = name;
		this.subtask = subtask;
		this.description = description;
		this.iconUri = iconUri;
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

	public boolean isSubtask() {
		return subtask;
	}

	public String getDescription() {
		return description;
	}

	public URI getIconUri() {
		return iconUri;
	}
}
