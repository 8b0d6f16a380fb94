/*
 * Shows a project tab only when the plugin configuration enables both the project and the current
 * remote user, each checked with the module's free flag.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;
import com.obvelin.jira.util.JiraUtil;

public abstract class AbstractProjectTabPanel {
	public boolean showProjectPanel(IProjectBean project) {
		GanttConfiguration configuration = GanttAppContext.getInstance().getConfiguration();
		boolean isFreeUser = getModule().isFree();
		if (configuration.isPluginEnableByProject(project, isFreeUser)
				&& configuration.isPluginEnableByUser(JiraUtil.getRemoteUser(), isFreeUser)) {
			return true;
		}		
		return false;
	}

	/**
	 * Supplies the module whose free flag selects the configuration checks.
	 */
	abstract Module getModule();
}
