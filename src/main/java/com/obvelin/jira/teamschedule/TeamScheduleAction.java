/*
 * Serves the team schedule page. It binds the action to the team schedule module, builds Gantt
 * loading data from the selected users, and gives the view a query string and a localized page
 * title.
 */
package com.obvelin.jira.teamschedule;

import com.obvelin.jira.actions.GanttChartContextAction;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.plugins.LoadingData;
import com.obvelin.jira.util.JiraUtil;

import java.util.Date;
import java.util.HashSet;

@SuppressWarnings("serial")
public class TeamScheduleAction extends GanttChartContextAction {
	@Override
	protected LoadingData generateGanttchartData(Date startDate, Date endDate) {
		// A new provider and a new sprint set are created on every call, so nothing carries over
		// between loads.
		TeamScheduleContentProvider provider = TeamScheduleContentProvider.newInstance(this.getModule());
		sprints = new HashSet<Object>();
		return provider.fetchGanttData(startDate, endDate, sprints);
    }
	
	
	public String getQuery(){
		Module module = this.getModule();
		IStateManager stateManager = module.getStateManager();
		// The first argument is passed as null, so the query is built only from the action's
		// loading start and end dates.
		return stateManager.buildQueryStr(null, this.getStartLoading(), this.getEndLoading());
	}

	@Override
	public Module getBaseModule() {
		return GanttAppContext.getInstance().getModuleFactory().teamSchedule;
	}
	
	public String getPageTitle(){
		return JiraUtil.getI18NText("gantt.menu.team.schedule");
	}

}
