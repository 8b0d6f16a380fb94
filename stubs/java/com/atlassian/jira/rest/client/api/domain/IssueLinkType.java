// Stand-in for the Jira REST Java client: the type of one issue link, seen from the issue that holds the link.
package com.atlassian.jira.rest.client.api.domain;

public class IssueLinkType {

	public enum Direction {
		OUTBOUND, INBOUND
	}

	private final Long id;
	private final String name;
	private final String description;
	private final Direction direction;

	public IssueLinkType(Long id, String name, String description, Direction direction) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.direction = direction;
	}

	public Long getId() {
		return id;
	}

	/** the link type name, e.g. "Blocks" */
	public String getName() {
		return name;
	}

	/** the label for this direction (the type's "outward" or "inward" text) */
	public String getDescription() {
		return description;
	}

	public Direction getDirection() {
		return direction;
	}
}
