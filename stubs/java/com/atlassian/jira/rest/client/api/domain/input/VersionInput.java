// Stand-in for the Jira REST Java client: the body of POST version.
package com.atlassian.jira.rest.client.api.domain.input;

import org.joda.time.DateTime;

public class VersionInput {
	private final String projectKey;
	private final String name;
	private final String description;
	private final DateTime releaseDate;
	private final boolean archived;
	private final boolean released;

	public VersionInput(String projectKey, String name, String description, DateTime releaseDate,
			boolean archived, boolean released) {
		this.projectKey = projectKey;
		this.name = name;
		this.description = description;
		this.releaseDate = releaseDate;
		this.archived = archived;
		this.released = released;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/** null for none */
	public DateTime getReleaseDate() {
		return releaseDate;
	}

	public boolean isArchived() {
		return archived;
	}

	public boolean isReleased() {
		return released;
	}
}
