/*
 * Version contract with id, name, description, owning project, start and release dates, released
 * and archived flags, per-user percent done, and deletion by a user.
 */
package com.obvelin.jira.api;

import java.util.Date;

public interface IVersionBean {
	Long getId();

	String getName();

	String getDescription();

	IProjectBean getProject();

	Date getReleaseDate();

	Date getStartDate();

	boolean isReleased();

	boolean isArchived();

	int getPercentDone(IUserBean currentUser);

	Object getAdapter(Class adapter);

	void delete(IUserBean user);
}
