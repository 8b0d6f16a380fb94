/*
 * Configures a sprint planning view. After the parent's setup, initialize sets the assignee list
 * to the current user, hides columns and enables planning-style consistency checking. It then
 * sorts by Rank ascending, applies a preset view and groups issues by sprint. getDefaultValue
 * supplies per-literal fallbacks.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.plugins.ContextLiteral;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.store.GanttStateStore;
import com.obvelin.jira.util.JiraUtil;

/**
 * The Sprint Plan module.
 */
public class SprintPlanning extends Module {

	@Override
	public String getId() {
		return ModuleFactory.SPRINT_PLANNING;
	}

	@Override
	public String getName() {
		return ModuleFactory.SPRINT_PLANNING_NAME;
	}

	@Override
	public void initialize(IStateManager stateManager) {
		super.initialize(stateManager);
		// The user id is wrapped in semicolons as a one-entry list, e.g. ";42;" for id 42.
		stateManager.setContextPropertyValue(ContextLiteral.AssigneeId, new StringBuilder(";").append(
				JiraUtil.getCurrentUserId()).append(";").toString());
		// Rank is left visible here, matching the Rank sort below, while the getDefaultValue list
		// also hides Rank.
		stateManager
				.setContextPropertyValue(
						ContextLiteral.HiddenColumnId,
						";Sprint;Epic Link;Priority;ParentKey;Successors;Predecessors;PercentDone;Status;Resolution;Reporter;Versions;Components;Labels;Created;");
		stateManager.setContextPropertyValue(ContextLiteral.ConsistenceChecking, GanttStateStore.getPlanningChecker());
		// The value takes the form field:direction.
		stateManager.setContextPropertyValue(ContextLiteral.SortId, "Rank:ASC");
		stateManager.setContextPropertyValue(ContextLiteral.SortingType, GanttConstants.ENABLE_SORT_TYPE);
		stateManager.setContextPropertyValue(ContextLiteral.PresetViewId, GanttConstants.FULL_AUTO_PRESET);
		stateManager.setContextPropertyValue(ContextLiteral.GroupId, GanttConstants.GROUP_SPRINT_ID);
	}

	@Override
	public String getDefaultValue(ContextLiteral contextLiteral, String defaultValue) {
		if (contextLiteral == ContextLiteral.HiddenColumnId) {
			return ";Rank;Sprint;Epic Link;Priority;ParentKey;Successors;Predecessors;PercentDone;Status;Resolution;Reporter;Versions;Components;Labels;Created;";
		}
		if (contextLiteral == ContextLiteral.ConsistenceChecking) {
			return GanttStateStore.getPlanningChecker();
		}
		// Other literals go to the parent with the caller's defaultValue.
		return super.getDefaultValue(contextLiteral, defaultValue);
	}

}
