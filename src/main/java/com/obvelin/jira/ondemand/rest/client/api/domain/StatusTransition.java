/*
 * Holds one named workflow transition from one status to another as three immutable strings.
 */
package com.obvelin.jira.ondemand.rest.client.api.domain;

/**
 * Describe a status transition.
 */
public class StatusTransition {
	private final String fromStatus;
	private final String toStatus;
	private final String transitionName;

	/**
	 * The transition name comes first here, before the from and to statuses, unlike the field
	 * order.
	 */
	public StatusTransition(String transitionName, String fromStatus,
			String toStatus) {
		this.fromStatus = fromStatus;
		this.toStatus = toStatus;
		this.transitionName = transitionName;
	}

	public String getFromStatus() {
		return fromStatus;
	}

	public String getToStatus() {
		return toStatus;
	}

	public String getTransitionName() {
		return transitionName;
	}
}
