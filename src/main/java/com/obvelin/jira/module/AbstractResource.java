/*
 * Base for resource modules. When assignable scope is on and specific assignees are selected, it
 * lists the projects of those users instead of all enabled projects.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.plugins.LoadingData;
import com.obvelin.jira.util.JiraUtil;
import com.obvelin.jira.util.JsonUtil;

import java.util.Collection;
import java.util.HashSet;

public abstract class AbstractResource extends Module {

	public String getId() {
		return ModuleFactory.RESOURCE_PLANNING;
	}

	public String getName() {
		return "";
	}

	public String getProjectsJson(Collection<IProjectBean> usedProjects,
			LoadingData ld) {
		if (!GanttAppContext.getInstance().getConfiguration().isScopeAssignable()) {
			return super.getProjectsJson(usedProjects, ld);
		}

		// Either check falling back to the superclass means every enabled project is listed.
		IStateManager manager = getStateManager();
		String selectedAssignees = manager.selectedAssignees();
		if (selectedAssignees.contains(GanttConstants.ALL_ID)) {
			return super.getProjectsJson(usedProjects, ld);
		}

		// String.split keeps a leading empty token and drops trailing ones, so ";a;b;" gives "",
		// "a" and "b"; a token that resolves to no user is skipped.
		String[] users = selectedAssignees.split(";");
		// A set, so a project shared by several selected users is listed once.
		Collection<IProjectBean> selectedProjects = new HashSet<IProjectBean>();

		Collection<IProjectBean> allProjects = JiraUtil.getProjects();

		for (String user : users){
			IUserBean userBean = JiraUtil.getUser(user);
			if (userBean == null) {
				continue;
			}
			Collection<IProjectBean> projects = JiraUtil.getProjects(userBean);
			
			if (projects == null || projects.isEmpty()){
				continue;
			}
				
			for (IProjectBean project : projects){
				// Only projects also returned by JiraUtil.getProjects() are kept.
				if(allProjects.contains(project)){
					selectedProjects.add(project);
				}
			}
		}
		return JsonUtil.toProjectsJSON(this,
						selectedProjects, usedProjects, ld);
	}
}
