/*
 * Enumerates the four kinds of dependency between tasks, each with a numeric code, a display name
 * and a short label. A lookup table is filled once when the enum loads, so getDependencyLinkType
 * maps a code back to its constant. Each constant also holds an issue link type id that callers
 * set at run time, shared by every user of that constant.
 */
package com.obvelin.jira.model;

public enum DependencyLinkType {
	/** start to start */
	StartToStart(0, "Start-to-Start Dependency"),
	/** start to finish */
	StartToFinish(1, "Start-to-Finish Dependency"),
	/** finish to start */
	FinishToStart(2, "Finish-to-Start Dependency"),
	/** finish to finish */
	FinishToFinish(3, "Finish-to-Finish Dependency");

	private int value;

	private String name;

	private Long issueLinkTypeId;

	private DependencyLinkType(int value, String name) {
		this.value = value;
		this.name = name;
	}

	private static final DependencyLinkType[] types = new DependencyLinkType[4];

	static {
		for (DependencyLinkType t : DependencyLinkType.values()) {
			types[t.value] = t;
		}
	}

	public static DependencyLinkType getDependencyLinkType(int value) {
		// Codes outside 0 to 3 raise ArrayIndexOutOfBoundsException; for example, 2 returns
		// FinishToStart.
		return types[value];
	}

	public int getValue() {
		return value;
	}

	public String getLinkTypeName() {
		return name;
	}

	public Long getIssueLinkTypeId() {
		return issueLinkTypeId;
	}

	public void setIssueLinkTypeId(Long issueLinkTypeId) {
		this.issueLinkTypeId = issueLinkTypeId;
	}

	public String getShortName() {
		switch (this) {
		case StartToStart:
			return "SS";
		case StartToFinish:
			return "SF";
		case FinishToStart:
			return "";
		case FinishToFinish:
			return "FF";
		}
		throw new RuntimeException(
				"Dependency type " + name + "is unknown.");
	}
}
