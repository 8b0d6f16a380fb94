// Stand-in for the Jira REST Java client: a full user (GET user?username=).
package com.atlassian.jira.rest.client.api.domain;

import com.atlassian.jira.rest.client.api.ExpandableProperty;

public class User extends BasicUser {
	private final String emailAddress;
	private final ExpandableProperty<String> groups;

	public User(String name, String displayName, String emailAddress,
			ExpandableProperty<String> groups) {
		super(name, displayName);
		this.emailAddress = emailAddress;
		this.groups = groups;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	/**
	 * Group names; null when the answer did not include "groups".
	 */
	public ExpandableProperty<String> getGroups() {
		return groups;
	}
}
