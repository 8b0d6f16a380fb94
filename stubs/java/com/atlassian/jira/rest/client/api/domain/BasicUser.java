// Stand-in for the Jira REST Java client: user summary (self, name, displayName).
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

public class BasicUser {
	private final URI self;
	private final String name;
	private final String displayName;

	public BasicUser(URI self, String name, String displayName) {
		this.self = self;
		this.name = name;
		this.displayName = displayName;
	}

	public URI getSelf() {
		return self;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}
}
