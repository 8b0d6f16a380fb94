// Stand-in for the Jira REST Java client: user summary (name, displayName).
package com.atlassian.jira.rest.client.api.domain;

public class BasicUser {
	private final String name;
	private final String displayName;

	public BasicUser(String name, String displayName) {
		this.name = name;
		this.displayName = displayName;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}
}
