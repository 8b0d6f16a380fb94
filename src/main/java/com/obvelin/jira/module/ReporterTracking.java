/*
 * Configures a reporter tracking view on top of AbstractResource. After the parent's setup,
 * initialize overwrites hidden columns, the assignee filter, the baseline, tracking-style
 * consistency checking, the bug issue type and the empty-group flag. getDefaultValue gives
 * per-literal fallbacks, and isReporting returns true. The values written and returned match
 * ProjectReporting; only the base class differs.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.plugins.ContextLiteral;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.store.GanttStateStore;

public class ReporterTracking extends AbstractResource {

	@Override
	public String getId() {
		return ModuleFactory.REPORTER_TRACKING;
	}

	@Override
	public String getName() {
		return ModuleFactory.REPORTER_TRACKING_NAME;
	}

	@Override
	public void initialize(IStateManager stateManager) {
		// AbstractResource setup runs first, so the values below take precedence over any it wrote
		// for the same literals.
		super.initialize(stateManager);
		stateManager.setContextPropertyValue(ContextLiteral.HiddenColumnId,
				";Rank;Sprint;Epic Link;Priority;ParentKey;Predecessors;Successors;Durations;StartDate;Units;Responsible;Resolution;Reporter;Versions;Components;Labels;Created;");
		stateManager.setContextPropertyValue(ContextLiteral.AssigneeId, ";-2;");
		stateManager.setContextPropertyValue(ContextLiteral.BaselineId, "true");
		stateManager.setContextPropertyValue(ContextLiteral.ConsistenceChecking, GanttStateStore.getTrackingChecker());
		stateManager.setContextPropertyValue(ContextLiteral.DefaultStandardIssueType, GanttConstants.BUG_ISSUE_TYPE);
		stateManager.setContextPropertyValue(ContextLiteral.ShowEmptyGroupBy, GanttStateStore
				.getDefaultTrackingShowEmptyGroupBy());
	}

	@Override
	public String getDefaultValue(ContextLiteral contextLiteral, String defaultValue) {
		if (contextLiteral == ContextLiteral.HiddenColumnId) {
			return ";Rank;Priority;ParentKey;Predecessors;Successors;Durations;StartDate;Units;Responsible;Resolution;";
		}
		if (contextLiteral == ContextLiteral.ConsistenceChecking) {
			return GanttStateStore.getTrackingChecker();
		}
		// Other literals and the caller's defaultValue go to AbstractResource.
		return super.getDefaultValue(contextLiteral, defaultValue);
	}

	@Override
	public boolean isReporting() {
		return true;
	}
}
