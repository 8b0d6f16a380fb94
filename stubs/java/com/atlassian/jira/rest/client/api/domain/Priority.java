// Stand-in for the Jira REST Java client: an issue priority.
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

/**
 * Unlike the real class, this one carries no self URI.
 */
public class Priority {
	private final Long id;
	private final String name;
	private final String statusColor;
	private final String description;
	private final URI iconUri;

	public Priority(Long id, String name, String statusColor, String description, URI iconUri) {
		this.id = id;
		this.name = name;
		this.statusColor = statusColor;
		this.description = description;
		this.iconUri = iconUri;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getStatusColor() {
		return statusColor;
	}

	public String getDescription() {
		return description;
	}

	public URI getIconUri() {
		return iconUri;
	}
}
