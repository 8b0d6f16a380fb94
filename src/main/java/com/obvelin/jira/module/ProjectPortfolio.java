/*
 * Configures a portfolio view by writing start values into the shared context of an IStateManager
 * and answering per-literal defaults. preResetContext and postResetContext pass the ProjectsId
 * value across a context reset.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.plugins.ContextLiteral;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.store.GanttStateStore;

public class ProjectPortfolio extends Module {

	@Override
	public String getId() {
		return ModuleFactory.PROJECT_PORTFOLIO;
	}

	@Override
	public String getName() {
		return ModuleFactory.PROJECT_PORTFOLIO_NAME;
	}

	@Override
	public void initialize(IStateManager stateManager) {
		// The parent runs first, so any value it writes for the literals below is overwritten
		// here.
		super.initialize(stateManager);
		stateManager.setContextPropertyValue(ContextLiteral.ProjectsId, "");
		stateManager.setContextPropertyValue(ContextLiteral.AssigneeId, ";-2;");
		// Semicolon-delimited list with a leading and a trailing separator. Unlike the
		// getDefaultValue list, it also hides Sprint, Epic Link, Reporter, Versions, Components,
		// Labels and Created.
		stateManager.setContextPropertyValue(ContextLiteral.HiddenColumnId,
				";Rank;Sprint;Epic Link;Priority;ParentKey;Successors;PercentDone;Status;Resolution;Reporter;Versions;Components;Labels;Created;");
		stateManager.setContextPropertyValue(ContextLiteral.ConsistenceChecking, GanttStateStore.getPlanningChecker());
	}
	
	@Override
	public Object preResetContext(IStateManager stateManager) {
		return stateManager.getContextPropertyValue(ContextLiteral.ProjectsId, ContextLiteral.ProjectsId.getDefaultValue());
	}
	
	@Override
	public void postResetContext(IStateManager stateManager, Object obj) {
		// obj is the value preResetContext returned. It must be non-null, or toString throws a
		// NullPointerException.
		stateManager.setContextPropertyValue(ContextLiteral.ProjectsId, obj.toString());
	}
	
	@Override
	public String getDefaultValue(ContextLiteral contextLiteral, String defaultValue) {
		if (contextLiteral == ContextLiteral.ProjectsId) {
			return "";
		}
		if (contextLiteral == ContextLiteral.HiddenColumnId) {
			return ";Rank;Priority;ParentKey;Successors;PercentDone;Status;Resolution;";
		}
		if (contextLiteral == ContextLiteral.ConsistenceChecking) {
			return GanttStateStore.getPlanningChecker();
		}

		// Unmatched literals go to the parent along with the caller's defaultValue.
		return super.getDefaultValue(contextLiteral, defaultValue);
	}
}
