/*
 * Project contract covering identity, lead, avatar, versions filtered by state, components,
 * assignable users, issue-type ids, and percent done for a given user.
 */
package com.obvelin.jira.api;

import java.util.Collection;
import java.util.List;

public interface IProjectBean {
	boolean canBrowse(IUserBean user);

	boolean isAssignable(IUserBean assignee);

	Collection<IVersionBean> getAllUnarchivedVersions();

	Collection<IVersionBean> getArchivedVersions();

	Collection<IVersionBean> getReleasedVersions();

	Collection<IVersionBean> getUnreleasedVersions();

	String getKey();

	Long getId();

	String getLeadUserName();

	String getName();

	Object getAdapter(Class adapter);

	IUserBean getLead();

	String getAvatarFileName();

	Long getAvatarId();

	Collection<IVersionBean> getVersions();

	Collection<IComponentBean> getProjectComponents();

	int getPercentDone(IUserBean currentUser);

	IVersionBean getVersion(String name);

	IComponentBean findComponent(String compName);

	Collection<IComponentBean> getAllComponents();

	Collection<IUserBean> getAssignableUsers();

	List<String> getIssueTypeIds();

	/**
	 * Returns a primitive long, unlike getId, which returns a boxed Long.
	 */
	long getNextProjectId();

	/**
	 * Subtask types are exposed as a flag, an id list and a JSON string, and standard issue-type
	 * ids are listed separately.
	 */
	boolean hasSubtaskTypes();
	List<String> getSubtaskTypesId();
	List<String> getStandardIssueTypesId();
	String getSubtaskTypesJson();
}
