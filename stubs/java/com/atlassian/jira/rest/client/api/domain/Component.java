// Stand-in for the Jira REST Java client: a full component (GET component/{id}).
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

public class Component extends BasicComponent {
	private final BasicUser lead;
	private final String assigneeType;

	public Component(URI self, Long id, String name, String description, BasicUser lead, String assigneeType) {
		super(self, id, name, description);
		this.lead = lead;
		this.assigneeType = assigneeType;
	}

	public BasicUser getLead() {
		return lead;
	}

	/**
	 * Jira's assignee type name (PROJECT_DEFAULT, COMPONENT_LEAD, PROJECT_LEAD, UNASSIGNED), or null.
	 */
	public String getAssigneeType() {
		return assigneeType;
	}
}
