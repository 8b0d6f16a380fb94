// Stand-in for the Jira REST Java client: the type of one issue link, seen from the issue that holds the link.
package com.atlassian.jira.rest.client.api.domain;

public class IssueLinkType {

	public enum Direction {
		OUTBOUND, INBOUND
	}

	private final Long id;
	private final String name;
	private final Direction direction;

	public IssueLinkType(Long id, String name, Direction direction) {
		this.id = id;
		this.name = name;
		this.direction = direction;
	}

	public Long getId() {
		return id;
	}

	/** the link type name, e.g. "Blocks" */
	public String getName() {
		return name;
	}

	public Direction getDirection() {
		return direction;
	}
}
