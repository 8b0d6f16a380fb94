package com.obvelin.jira.api;

import java.util.Collection;

public interface IUserBean {
	String getName();

	boolean isAnonymous();

	String getDisplayName();

	String getEmailAddress();

	Object getAdapter(Class adapter);

	/**
	 * Keyed overloads of getName, getDisplayName and getEmailAddress sit beside the no-argument
	 * forms.
	 */
	String getName(String key);

	String getDisplayName(String key);

	String getEmailAddress(String key);

	boolean isAssignable();

	boolean isAdmin();

	boolean hasName(String key);

	Collection<String> getGroupNamesForUser();
}
