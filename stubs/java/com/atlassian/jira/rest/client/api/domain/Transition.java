// Stand-in for the Jira REST Java client: one workflow transition offered by GET issue/{idOrKey}/transitions.
package com.atlassian.jira.rest.client.api.domain;

/**
 * Besides the id this keeps the id of the status the transition leads to ("to.id"), which
 * is how a transition is picked for a wanted status.
 */
public class Transition {
	private final int id;
	private final Long toStatusId;

	public Transition(int id, Long toStatusId) {
		this.id = id;
		this.toStatusId = toStatusId;
	}

	public int getId() {
		return id;
	}

	/**
	 * Null when the server did not say where the transition leads.
	 */
	public Long getToStatusId() {
		return toStatusId;
	}
}
