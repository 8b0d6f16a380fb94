// Stand-in for the Jira REST Java client: a saved search filter.
package com.atlassian.jira.rest.client.api.domain;

public class Filter {
	private final Long id;
	private final String name;
	private final String description;
	private final String jql;
	private final BasicUser owner;

	public Filter(Long id, String name, String description, String jql, BasicUser owner) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.jql = jql;
		this.owner = owner;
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

	public String getJql() {
		return jql;
	}

	/** null when the answer has no owner */
	public BasicUser getOwner() {
		return owner;
	}
}
