/*
 * Reports whether caching is enabled in the application-wide preferences.
 */
package com.obvelin.jira.actions;

import com.obvelin.jira.plugins.GanttAppContext;

public class UserProfile extends BaseAction {

	public boolean isCacheEnabled() {
		return GanttAppContext.getInstance().getPreference().isCacheEnabled();
	}
}
