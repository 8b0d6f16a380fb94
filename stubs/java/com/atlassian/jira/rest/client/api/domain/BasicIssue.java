// Stand-in for the Jira REST Java client: the id, key and self link of an issue, as POST issue answers.
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

public class BasicIssue {
	private final URI self;
	private final String key;
	private final Long id;

	public BasicIssue(URI self, String key, Long id) {
		this.self = self;
		this.key = key;
		this.id = id;
	}

	public URI getSelf() {
		return self;
	}

	public String getKey() {
		return key;
	}

	public Long getId() {
		return id;
	}

	@Override
	public String toString() {
		return "BasicIssue{id=" + id + ", key=" + key + "}";
	}
}
