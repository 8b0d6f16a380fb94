// Stand-in for the Jira REST Java client: an issue type.
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

/**
 * Unlike the real class, this one carries no self URI and no description.
 */
public class IssueType {
	private final Long id;
	private final String name;
	private final boolean subtask;
	private final URI iconUri;

	public IssueType(Long id, String name, boolean subtask, URI iconUri) {
		this.id = id;
		this.name = name;
		this.subtask = subtask;
		this.iconUri = iconUri;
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

	public URI getIconUri() {
		return iconUri;
	}
}
