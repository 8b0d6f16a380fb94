// Stand-in for the Jira REST Java client: an issue status.
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

/**
 * Unlike the real class, this one carries no self URI.
 */
public class Status {
	private final Long id;
	private final String name;
	private final String description;
	private final URI iconUrl;

	public Status(Long id, String name, String description, URI iconUrl) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.iconUrl = iconUrl;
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

	public URI getIconUrl() {
		return iconUrl;
	}
}
