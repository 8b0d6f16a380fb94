// Stand-in for the Jira REST Java client: the body of POST component.
package com.atlassian.jira.rest.client.api.domain.input;

public class ComponentInput {
	private final String name;
	private final String description;
	private final String leadUsername;
	private final String assigneeType;

	/**
	 * @param assigneeType
	 *            Jira's assignee type name (PROJECT_DEFAULT, COMPONENT_LEAD, PROJECT_LEAD,
	 *            UNASSIGNED) or null for the server default
	 */
	public ComponentInput(String name, String description, String leadUsername, String assigneeType) {
		this.name = name;
		this.description = description;
		this.leadUsername = leadUsername;
		this.assigneeType = assigneeType;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getLeadUsername() {
		return leadUsername;
	}

	public String getAssigneeType() {
		return assigneeType;
	}
}
