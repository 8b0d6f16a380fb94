/*
 * Builds Gantt loading data for the team schedule by turning the module state's selected-assignee
 * string into user beans. fetchGanttData creates a new LoadingData and fills its task users from
 * getModuleUsers.
 */
package com.obvelin.jira.teamschedule;

import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.plugins.AbstractGanttContentProvider;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.plugins.LoadingData;
import com.obvelin.jira.util.JiraUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public class TeamScheduleContentProvider extends AbstractGanttContentProvider {
	private Module module;
	public TeamScheduleContentProvider(Module module) {
		this.module = module;
	}

	public static TeamScheduleContentProvider newInstance(Module module){
		return new TeamScheduleContentProvider(module);
	}
	
	public LoadingData fetchGanttData(Date startDate, Date endDate, Collection<Object> sprintCollector) {
		try {
			LoadingData loadingData = new LoadingData();
			loadingData.setTaskUsers(getModuleUsers());
			return loadingData;
		} catch (Exception e) {
			e.printStackTrace();
			// Only the message is carried into the unchecked exception; the full trace is printed
			// to standard error just before.
			throw new RuntimeException(e.getMessage());
		}
	}
	
	
	/**
	 * The selection is a semicolon-separated id list. For example, ";u1;u2" becomes "u1;u2" and
	 * splits into u1 and u2; each id is looked up, and null or anonymous users are dropped. An
	 * empty string gives an empty list.
	 */
	protected Collection<IUserBean> getModuleUsers(){
		String value = this.module.getStateManager().selectedAssignees();
		if(value.length() == 0){
			return Collections.emptyList();
		}
		// Stripping one leading separator lets the all-users check below look at the first id.
		if(value.charAt(0) == ';'){
			value = value.substring(1);
		}
		// "-2" selects all users
		if(value.startsWith(GanttConstants.ALL_ID)){
			return JiraUtil.getAllUsers();
		}
		
		ArrayList<IUserBean> users = new ArrayList<IUserBean>();
		String[] segments = value.split(";");
		for(String userId : segments){			
			IUserBean userBean = JiraUtil.getUser(userId);
			if(userBean != null && !userBean.isAnonymous()){
				users.add(userBean);
			}
		}
		
		return users;
	}
	
}
