package com.obvelin.jira.plugins;

import com.obvelin.jira.api.IComponentBean;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.api.IVersionBean;
import com.obvelin.jira.model.JiraTaskList;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.util.JSONEncoder;
import com.obvelin.jira.util.JiraUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * LoadingData class.
 * 
 */
public class LoadingData {
	private JiraTaskList tasks;
	private Collection<IProjectBean> projects;
	private Collection<IUserBean> users;
	
	/**
	 * Gets tasks.
	 * @return tasks
	 */
	public JiraTaskList getTasks() {
		return tasks;
	}
	
	/**
	 * Sets tasks.
	 * @param tasks tasks
	 */
	public void setTasks(JiraTaskList tasks) {
		this.tasks = tasks;
	}
	
	/**
	 * Sets task users.
	 * @param users task users
	 */
	public void setTaskUsers(Collection<IUserBean> users) {
		this.users = users;
	}
	
	/**
	 * Gets the users of the tasks, plus the current user if assignable.
	 * @param includeCurrent includeCurrent flag
	 * @return users of the tasks
	 */
	public Collection<IUserBean> getTaskUsers(boolean includeCurrent) {
		// The user list is built on the first call and reused after that. Later calls ignore
		// includeCurrent. When there are no tasks and includeCurrent is false, nothing is cached,
		// so the next call builds the list again.
		if (users == null) {
			Collection<IUserBean> userBeans;
			if (tasks == null) {
				if (!includeCurrent) {
					return Collections.emptyList();
				}
				userBeans = new HashSet<IUserBean>();
			} else {
				// The current user is added straight into the collection returned here.
				userBeans = getTasks().getAllUsers();
			}
			IUserBean currentUser = JiraUtil.getRemoteUser();
			// The current user is added only if asked for, assignable and not already listed, so
			// the user never appears twice.
			if (includeCurrent && currentUser.isAssignable() && !userBeans.contains(currentUser)) {
				userBeans.add(currentUser);
			}
			users = userBeans;
		}
		return users;
	}
	
	/**
	 * Get versions.
	 * @param project IProjectBean
	 * @return versions of project
	 */
	public Collection<IVersionBean> getTaskVersions(IProjectBean project) {
		Collection<IVersionBean> versions;
		if (tasks == null) {
			versions = new HashSet<IVersionBean>();
		} else {
			versions = getTasks().getAllVersions(project);
		}
		return versions;
	}
	
	/**
	 * Get components.
	 * @param project IProjectBean
	 * @return components
	 */
	public Collection<IComponentBean> getTaskComponents(IProjectBean project) {
		Collection<IComponentBean> components;
		if (tasks == null) {
			components = new HashSet<IComponentBean>();
		} else {
			components = getTasks().getAllComponents(project);
		}
		return components;
	}
	
	/**
	 * Gets the size of tasks
	 * @return the size of tasks
	 */
	public int getTaskCount() {
		// With no task list the count is 0 rather than an exception.
		if (tasks == null) {
			return 0;
		}
		return getTasks().getList().size();
	}
	
	/**
	 * Gets projects
	 * @return projects
	 */
	public Collection<IProjectBean> getProjects() {
		// This never returns null. Callers get an empty list when no projects were set.
		if (projects == null) {
			return Collections.emptyList();
		}
		return projects;
	}
	
	/**
	 * Sets projects.
	 * @param projects projects
	 */
	public void setProjects(Collection<IProjectBean> projects){
		this.projects=projects;
	}

	/**
	 * Gets ganttData.
	 * @param module Module
	 * @return ganttData
	 */
	public String getGanttData(Module module) {
		JSONObject json = new JSONObject();
		// With no tasks, the same three keys are sent with empty values, so the result always has
		// tasks, links and taskCount.
		if (tasks == null) {
			json.put("tasks", new JSONArray());
			json.put("links", new JSONArray());
			json.put("taskCount", 0);
			return json.toString();
		}
		JSONEncoder encoder = new JSONEncoder(tasks);
		String taskStr = encoder.encodeTasks(module);
		String linkStr = encoder.encodeLinks();
		// The two debug entries mark the start and end of encoding, so the time between them is
		// the encoding cost.
		if (AppLogger.isDebugEnabled()){
			AppLogger.log("Task encoding.", module);
		}
		json.put("tasks", taskStr);
		json.put("links", linkStr);
		json.put("taskCount", getTaskCount());
		String data = json.toString();
		if (AppLogger.isDebugEnabled()){
			AppLogger.log("End encoding.", module);
		}
		return data;
	}
}
