package com.obvelin.jira.actions.conditions;

import com.obvelin.jira.actions.BaseAction;
import com.obvelin.jira.ondemand.JiraConnectionInfo;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;
import com.obvelin.jira.util.JiraUtil;

import java.util.Map;

public class DisplayProjectConditionAction extends BaseAction {

	/**
	 * This condition is checking whether the current user and the current project are enabled.
	 * 
	 * @return true if both the current user and the current project are enabled, otherwise false.
	 */
	public boolean shouldDisplay() {
		GanttAppContext appContext = GanttAppContext.getInstance();
		JiraConnectionInfo jiraConnectionInfo = appContext.getJiraConnectionInfo();
		// Without connection info there is no current project or context, so the item stays
		// hidden.
		if (jiraConnectionInfo == null) {
			return false;
		}
		GanttConfiguration configuration = appContext.getConfiguration();
		// Settings are always read with the free-user flag off.
		boolean isFreeuser = false;
		//1.get projects' settings
		boolean isAllEnabledProjects = configuration.isAllEnabledProjects(isFreeuser);
		//2.get users'settings
		boolean isAllEnabledUsers = configuration.isAllEnabledUsers(isFreeuser);
		//3.is the current user among the enabled users?
		if (!isAllEnabledUsers) {
			Map<String, String> userMap = configuration.getEnabledUserMap(isFreeuser);
			// The current user's id is looked up as a map key. An unlisted user is rejected before
			// the project check runs.
			if (!userMap.containsKey(JiraUtil.getCurrentUserId())) {
				return false;
			}
		}
		//4.is the current project among the enabled projects?
		if (!isAllEnabledProjects) {
			String ctx_project_id = appContext.getJiraConnectionInfo().getProjectId();
			// The project id arrives as a string. A null or non-numeric value throws
			// NumberFormatException here.
			Long currProjectId = Long.valueOf(ctx_project_id);
			Map<Long, String> projectsMap = configuration.getEnabledProjectMap(isFreeuser);
			if (!projectsMap.containsKey(currProjectId)) {
				return false;
			}
		}
		return true;
	}
}
