package com.obvelin.jira.ondemand.rest.client.api.domain;

/**
 * A permission of the current user, as returned by Jira's mypermissions resource.
 */
public class Permission {
	private final Integer id;
	private final String key;
	private final String name;
	private final String description;
	private final boolean havePermission;

	/**
	 * id is 0 when Jira sends none.
	 */
	public Permission(Integer id, String key, String name, String description,
			boolean havePermission) {
		this.id = id;
		this.key = key;
		this.name = name;
		this.description = description;
		this.havePermission = havePermission;
	}

	public Integer getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isHavePermission() {
		return havePermission;
	}
}
