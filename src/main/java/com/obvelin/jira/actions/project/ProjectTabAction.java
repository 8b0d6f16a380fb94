/*
 * Base class for the project tab actions. Its execute asks the subclass for a module through
 * getModule and builds template parameters for that module and the connection's current project.
 * It then passes those parameters to the view as velocity variables.
 */
package com.obvelin.jira.actions.project;

import com.obvelin.jira.actions.BaseAction;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.ondemand.JiraConnectionInfo;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.service.impl.GanttProjectTabPanelImpl;
import com.obvelin.jira.util.CustomFieldUtil;

import java.util.Map;

public abstract class ProjectTabAction extends BaseAction {
	public abstract Module getModule();

	@Override
	public String execute() {
		JiraConnectionInfo jiraConnectionInfo = GanttAppContext.getInstance().getJiraConnectionInfo();
		// With no connection info there is no project to show, so the method returns an empty
		// result instead of SUCCESS.
		if (jiraConnectionInfo == null) {
			return "";
		}
		String ctx_project_id = GanttAppContext.getInstance().getJiraConnectionInfo().getProjectId();
		// Long.valueOf throws NumberFormatException if the stored project id is not numeric.
		Map<String, Object> map = GanttProjectTabPanelImpl.prepareTemplateParameters(getModule(),
				Long.valueOf(ctx_project_id));
		setVelocityVariables(map);
		return "SUCCESS";
	}

	public boolean isCustomFieldSetup() {
		return CustomFieldUtil.isCustomFieldSetup();
	}
}
