// Stand-in for the Jira REST Java client: an issue link type as listed by GET issueLinkType (id is a string).
package com.atlassian.jira.rest.client.api.domain;

public class IssuelinksType {
	private final String id;
	private final String name;
	private final String inward;

	public IssuelinksType(String id, String name, String inward) {
		this.id = id;
		this.name = name;
		this.inward = inward;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getInward() {
		return inward;
	}
}
