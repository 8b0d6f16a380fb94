// Stand-in for the Jira REST Java client: one workflow transition offered by GET issue/{idOrKey}/transitions.
package com.atlassian.jira.rest.client.api.domain;

/**
 * Besides id and name this keeps the id of the status the transition leads to ("to.id"), which
 * is how a transition is picked for a wanted status.
 */
public class Transition {
	private final int id;
	private final String name;
	private final Long toStatusId;

	public Transition(int id, String name, Long toStatusId) {
		this.id = id;
		this.name = name;
		this.toStatusId = toStatusId;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Null when the server did not say where the transition leads.
	 */
	public Long getToStatusId() {
		return toStatusId;
	}
}
