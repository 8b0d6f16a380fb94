package com.obvelin.jira.ondemand.rest.client.api.domain;

/**
 * A permission of the current user, as returned by Jira's mypermissions resource.
 */
public class Permission {
	private final Integer id;
	private final String key;
	private final boolean havePermission;

	/**
	 * id is 0 when Jira sends none. name and description are not kept: nothing reads them.
	 */
	public Permission(Integer id, String key, String name, String description,
			boolean havePermission) {
		this.id = id;
		this.key = key;
		this.havePermission = havePermission;
	}

	public Integer getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public boolean isHavePermission() {
		return havePermission;
	}
}
