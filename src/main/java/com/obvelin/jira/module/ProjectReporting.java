/*
 * Configures a project reporting view. After the parent's setup, initialize writes hidden columns,
 * the assignee filter, the baseline, tracking-style consistency checking, the bug issue type and
 * the empty-group flag into the shared context. getDefaultValue supplies per-literal fallbacks,
 * and isReporting marks the module as a reporting one.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.plugins.ContextLiteral;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.store.GanttStateStore;

public class ProjectReporting extends Module {

	@Override
	public String getId() {
		return ModuleFactory.PROJECT_REPORTING;
	}

	@Override
	public String getName() {
		return ModuleFactory.PROJECT_REPORTING_NAME;
	}

	@Override
	public void initialize(IStateManager stateManager) {
		super.initialize(stateManager);
		// Compared with the getDefaultValue list, this also hides Sprint, Epic Link, Reporter,
		// Versions, Components, Labels and Created.
		stateManager.setContextPropertyValue(ContextLiteral.HiddenColumnId,
				";Rank;Sprint;Epic Link;Priority;ParentKey;Predecessors;Successors;Durations;StartDate;Units;Responsible;Resolution;Reporter;Versions;Components;Labels;Created;");
		stateManager.setContextPropertyValue(ContextLiteral.AssigneeId, ";-2;");
		// Stored as the string "true", not as a boolean.
		stateManager.setContextPropertyValue(ContextLiteral.BaselineId, "true");
		stateManager.setContextPropertyValue(ContextLiteral.ConsistenceChecking, GanttStateStore.getTrackingChecker());
		stateManager.setContextPropertyValue(ContextLiteral.DefaultStandardIssueType, GanttConstants.BUG_ISSUE_TYPE);
		stateManager.setContextPropertyValue(ContextLiteral.ShowEmptyGroupBy, GanttStateStore
				.getDefaultTrackingShowEmptyGroupBy());

	}

	@Override
	public boolean isReporting() {
		return true;
	}

	@Override
	public String getDefaultValue(ContextLiteral contextLiteral, String defaultValue) {
		if (contextLiteral == ContextLiteral.HiddenColumnId) {
			return ";Rank;Priority;ParentKey;Predecessors;Successors;Durations;StartDate;Units;Responsible;Resolution;";
		}
		if (contextLiteral == ContextLiteral.ConsistenceChecking) {
			return GanttStateStore.getTrackingChecker();
		}

		// Other literals fall through to the parent with the caller's defaultValue.
		return super.getDefaultValue(contextLiteral, defaultValue);
	}

}
