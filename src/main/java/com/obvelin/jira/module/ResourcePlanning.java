/*
 * Configures a resource planning view. After AbstractResource's setup, initialize sets the
 * assignee list to the current user and then writes the project list, hidden columns and
 * planning-style consistency checking. getDefaultValue supplies per-literal fallbacks.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.plugins.ContextLiteral;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.store.GanttStateStore;
import com.obvelin.jira.util.JiraUtil;

public class ResourcePlanning extends AbstractResource {

	@Override
	public String getId() {
		return ModuleFactory.RESOURCE_PLANNING;
	}

	@Override
	public String getName() {
		return ModuleFactory.RESOURCE_PLANNING_NAME;
	}

	@Override
	public void initialize(IStateManager stateManager) {
		super.initialize(stateManager);
		// Wraps the user id in semicolons to form a one-entry list; for example, id 42 gives
		// ";42;".
		stateManager.setContextPropertyValue(ContextLiteral.AssigneeId, new StringBuilder(";").append(
				JiraUtil.getCurrentUserId()).append(";").toString());
		stateManager.setContextPropertyValue(ContextLiteral.ProjectsId, ";-2;");
		// Beyond the getDefaultValue list, this hides Sprint, Epic Link, Reporter, Versions,
		// Components, Labels and Created.
		stateManager.setContextPropertyValue(ContextLiteral.HiddenColumnId,
				";Rank;Sprint;Epic Link;Priority;ParentKey;Successors;Units;Responsible;Resolution;Reporter;Versions;Components;Labels;Created;");
		stateManager.setContextPropertyValue(ContextLiteral.ConsistenceChecking, GanttStateStore.getPlanningChecker());

	}

	@Override
	public String getDefaultValue(ContextLiteral contextLiteral, String defaultValue) {
		if (contextLiteral == ContextLiteral.HiddenColumnId) {
			return ";Rank;Priority;ParentKey;Successors;Units;Responsible;Resolution;";
		}
		if (contextLiteral == ContextLiteral.ConsistenceChecking) {
			return GanttStateStore.getPlanningChecker();
		}
		// Other literals go to AbstractResource.
		return super.getDefaultValue(contextLiteral, defaultValue);
	}

}
