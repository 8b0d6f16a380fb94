/*
 * Configures a project tracking view. After the parent's setup, initialize writes hidden columns,
 * the baseline, the assignee, tracking-style consistency checking, the bug issue type and the
 * empty-group flag into the shared context. getDefaultValue supplies per-literal fallbacks.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.plugins.ContextLiteral;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.store.GanttStateStore;

public class ProjectTracking extends Module {

	@Override
	public String getId() {
		return ModuleFactory.PROJECT_TRACKING;
	}

	@Override
	public String getName() {
		return ModuleFactory.PROJECT_TRACKING_NAME;
	}

	@Override
	public void initialize(IStateManager stateManager) {
		super.initialize(stateManager);
		// Durations and StartDate stay visible. Beyond the getDefaultValue list, this hides
		// Sprint, Epic Link, Reporter, Versions, Components, Labels and Created.
		stateManager.setContextPropertyValue(ContextLiteral.HiddenColumnId,
				";Rank;Sprint;Epic Link;Priority;ParentKey;Predecessors;Successors;Units;Responsible;Resolution;Reporter;Versions;Components;Labels;Created;");
		stateManager.setContextPropertyValue(ContextLiteral.BaselineId, "true");
		// Uses the literal's own getDefaultValue, not this module's override, which has no
		// AssigneeId case.
		stateManager.setContextPropertyValue(ContextLiteral.AssigneeId, ContextLiteral.AssigneeId.getDefaultValue());
		stateManager.setContextPropertyValue(ContextLiteral.ConsistenceChecking, GanttStateStore.getTrackingChecker());
		stateManager.setContextPropertyValue(ContextLiteral.DefaultStandardIssueType, GanttConstants.BUG_ISSUE_TYPE);
		stateManager.setContextPropertyValue(ContextLiteral.ShowEmptyGroupBy, GanttStateStore
				.getDefaultTrackingShowEmptyGroupBy());
	}

	@Override
	public String getDefaultValue(ContextLiteral contextLiteral, String defaultValue) {
		if (contextLiteral == ContextLiteral.HiddenColumnId) {
			return ";Rank;Priority;ParentKey;Predecessors;Successors;Units;Responsible;Resolution;";
		}
		if (contextLiteral == ContextLiteral.ConsistenceChecking) {
			return GanttStateStore.getTrackingChecker();
		}
		// Anything else, including AssigneeId, is answered by the parent.
		return super.getDefaultValue(contextLiteral, defaultValue);
	}

}
