package com.obvelin.jira.api;

import java.util.Collection;

public interface IUserBean {
	String getName();

	boolean isAnonymous();

	String getDisplayName();

	String getEmailAddress();

	Object getAdapter(Class adapter);

	/**
	 * Overloads of getName, getDisplayName and getEmailAddress that take a default value sit beside
	 * the no-argument forms.
	 */
	String getName(String defaultValue);

	String getDisplayName(String defaultValue);

	String getEmailAddress(String defaultValue);

	boolean isAssignable();

	boolean isAdmin();

	boolean hasName(String name);

	Collection<String> getGroupNamesForUser();
}
