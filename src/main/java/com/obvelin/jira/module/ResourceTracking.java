/*
 * Configures a resource tracking view. After AbstractResource's setup, initialize writes the
 * project list, hidden columns, tracking-style consistency checking, the bug issue type and the
 * empty-group flag. getDefaultValue supplies per-literal fallbacks. Unlike ResourcePlanning, it
 * does not write AssigneeId.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.plugins.ContextLiteral;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.store.GanttStateStore;

public class ResourceTracking extends AbstractResource {

	@Override
	public String getId() {
		return ModuleFactory.RESOURCE_TRACKING;
	}

	@Override
	public String getName() {
		return ModuleFactory.RESOURCE_TRACKING_NAME;
	}

	@Override
	public void initialize(IStateManager stateManager) {
		super.initialize(stateManager);
		stateManager.setContextPropertyValue(ContextLiteral.ProjectsId, ";-2;");
		// Units stays visible. Beyond the getDefaultValue list, this also hides Sprint, Epic Link,
		// Reporter, Versions, Components, Labels and Created.
		stateManager.setContextPropertyValue(ContextLiteral.HiddenColumnId,
				";Rank;Sprint;Epic Link;Priority;ParentKey;Predecessors;Successors;PercentDone;Status;Responsible;Resolution;Reporter;Versions;Components;Labels;Created;");
		stateManager.setContextPropertyValue(ContextLiteral.ConsistenceChecking, GanttStateStore.getTrackingChecker());
		stateManager.setContextPropertyValue(ContextLiteral.DefaultStandardIssueType, GanttConstants.BUG_ISSUE_TYPE);
		stateManager.setContextPropertyValue(ContextLiteral.ShowEmptyGroupBy, GanttStateStore
				.getDefaultTrackingShowEmptyGroupBy());
	}

	@Override
	public String getDefaultValue(ContextLiteral contextLiteral, String defaultValue) {
		if (contextLiteral == ContextLiteral.HiddenColumnId) {
			return ";Rank;Priority;ParentKey;Predecessors;Successors;PercentDone;Status;Responsible;Resolution;";
		}
		if (contextLiteral == ContextLiteral.ConsistenceChecking) {
			return GanttStateStore.getTrackingChecker();
		}

		// Other literals go to AbstractResource with the caller's defaultValue.
		return super.getDefaultValue(contextLiteral, defaultValue);
	}

}
