/*
 * Project planning: a new context starts with the current user as assignee, a list of hidden
 * columns and the planning consistency checker.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.plugins.ContextLiteral;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.store.GanttStateStore;
import com.obvelin.jira.util.JiraUtil;

public class ProjectPlanning extends Module {
	public String getId() {
		return ModuleFactory.PROJECT_PLANNING;
	}

	public String getName() {
		return ModuleFactory.PROJECT_PLANNING_NAME;
	}
	
	public void initialize(IStateManager sm) {
		super.initialize(sm);
		// Wraps the user id in ';', for example ";u1;".
		sm.setContextPropertyValue(ContextLiteral.AssigneeId, new StringBuilder(";").append(
				JiraUtil.getCurrentUserId()).append(";").toString());
		sm.setContextPropertyValue(ContextLiteral.HiddenColumnId, ";Rank;Sprint;Epic Link;Priority;ParentKey;Successors;PercentDone;Status;Resolution;Reporter;Versions;Components;Labels;Created;");
		sm.setContextPropertyValue(ContextLiteral.ConsistenceChecking, GanttStateStore.getPlanningChecker());
	}
	
	/**
	 * The default hidden-column list is shorter than the one initialize sets; other literals use
	 * the base default.
	 */
	@Override
	public String getDefaultValue(ContextLiteral contextLiteral,
			String defaultValue) {
		if(contextLiteral == ContextLiteral.HiddenColumnId){
			return ";Rank;Priority;ParentKey;Successors;PercentDone;Status;Resolution;";
		}else if(contextLiteral == ContextLiteral.ConsistenceChecking){
			return GanttStateStore.getPlanningChecker();
		}
		return super.getDefaultValue(contextLiteral, defaultValue);
	}
}
