/*
 * Sets up dependency links, then calls the initListener hook, which is empty here for subclasses
 * to override; exceptions are printed and not rethrown, so GanttAppContext.doInit still marks init
 * as done.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.util.DependencyUtil;

public class GanttInitializer {

	public void initialize() {
		try {
			DependencyUtil.initDependencyLink();
			initListener();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void initListener() {

	}
}
