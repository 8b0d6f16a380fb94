/*
 * Configures a team schedule view. After AbstractResource's setup, initialize sets the assignee
 * list to the current user and sets the project list. It also hides nearly every issue column,
 * sets ShowProjects to false, expands to the group-by level and groups by the schedule calendar.
 * The empty-group flag comes from a team-schedule getter. getDefaultValue supplies fallbacks.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.plugins.ContextLiteral;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.store.GanttStateStore;
import com.obvelin.jira.util.JiraUtil;

public class TeamSchedule extends AbstractResource {

	@Override
	public String getId() {
		return ModuleFactory.TEAM_SCHEDULE;
	}

	@Override
	public String getName() {
		return ModuleFactory.TEAM_SCHEDULE_NAME;
	}

	@Override
	public void initialize(IStateManager stateManager) {
		super.initialize(stateManager);
		// One-entry list such as ";42;" for user id 42.
		stateManager.setContextPropertyValue(ContextLiteral.AssigneeId, new StringBuilder(";").append(
				JiraUtil.getCurrentUserId()).append(";").toString());
		stateManager.setContextPropertyValue(ContextLiteral.ProjectsId, ";-2;");
		// The getDefaultValue list differs from this one only by leaving Sprint and Epic Link
		// visible.
		stateManager
				.setContextPropertyValue(
						ContextLiteral.HiddenColumnId,
						";Tools;IssueKey;Duration;StartDate;EndDate;Predecessors;PercentDone;Status;Rank;Sprint;Epic Link;Priority;ParentKey;Successors;Units;Responsible;Resolution;Reporter;Versions;Components;Labels;Created;");
		stateManager.setContextPropertyValue(ContextLiteral.ConsistenceChecking, GanttStateStore.getPlanningChecker());
		stateManager.setContextPropertyValue(ContextLiteral.ShowProjects, "false");
		stateManager.setContextPropertyValue(ContextLiteral.ExpandLevel, "groupby");
		stateManager.setContextPropertyValue(ContextLiteral.GroupId, GanttConstants.GROUP_SCHEDULE_CALENDAR_ID);
		// Uses the team-schedule getter rather than the tracking one that the tracking modules
		// use.
		stateManager.setContextPropertyValue(ContextLiteral.ShowEmptyGroupBy, GanttStateStore
				.getDefaultTeamScheduleShowEmptyGroupBy());
	}

	@Override
	public String getDefaultValue(ContextLiteral contextLiteral, String defaultValue) {
		if (contextLiteral == ContextLiteral.HiddenColumnId) {
			return ";Tools;IssueKey;Duration;StartDate;EndDate;Predecessors;PercentDone;Status;Rank;Priority;ParentKey;Successors;Units;Responsible;Resolution;Reporter;Versions;Components;Labels;Created;";
		}
		if (contextLiteral == ContextLiteral.ConsistenceChecking) {
			return GanttStateStore.getPlanningChecker();
		}
		// Other literals go to AbstractResource.
		return super.getDefaultValue(contextLiteral, defaultValue);
	}
}
