// Stand-in for the Jira REST Java client: a project version.
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

import org.joda.time.DateTime;

public class Version {
	private final URI self;
	private final Long id;
	private final String name;
	private final String description;
	private final boolean archived;
	private final boolean released;
	private final DateTime releaseDate;
	private final DateTime startDate;
	private final Long projectId;

	public Version(URI self, Long id, String name, String description, boolean archived, boolean released,
			DateTime releaseDate, DateTime startDate, Long projectId) {
		this.self = self;
		this.id = id;
		this.name = name;
		this.description = description;
		this.archived = archived;
		this.released = released;
		this.releaseDate = releaseDate;
		this.startDate = startDate;
		this.projectId = projectId;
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

	public boolean isArchived() {
		return archived;
	}

	public boolean isReleased() {
		return released;
	}

	/** null when the version has none */
	public DateTime getReleaseDate() {
		return releaseDate;
	}

	/** null when the version has none */
	public DateTime getStartDate() {
		return startDate;
	}

	/** id of the project the version belongs to; null when the answer did not say */
	public Long getProjectId() {
		return projectId;
	}
}
