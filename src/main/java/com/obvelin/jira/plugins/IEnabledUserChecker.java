/*
 * Decides whether a user is enabled, given either a string or a user bean.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.api.IUserBean;

public interface IEnabledUserChecker {

	boolean isEnabled(String user);

	boolean isEnabled(IUserBean user);
}
