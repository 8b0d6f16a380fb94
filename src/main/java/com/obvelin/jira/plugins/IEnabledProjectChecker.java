/*
 * Decides whether a project is enabled, given either its numeric id or its bean.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.api.IProjectBean;

public interface IEnabledProjectChecker {

	boolean isEnabled(long projectId);

	boolean isEnabled(IProjectBean project);

}
