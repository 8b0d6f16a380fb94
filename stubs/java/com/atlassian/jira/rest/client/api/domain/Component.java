// Stand-in for the Jira REST Java client: a full component (GET component/{id}).
package com.atlassian.jira.rest.client.api.domain;

public class Component extends BasicComponent {

	public Component(Long id, String name) {
		super(id, name);
	}
}
