/*
 * Portfolio tracking: fills a new context with defaults, keeps the selected projects across a
 * context reset, and supplies its own defaults for projects, hidden columns and consistency
 * checking.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.plugins.ContextLiteral;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.store.GanttStateStore;

public class PortfolioTracking extends Module {
	public String getId() {
		return ModuleFactory.PORTFOLIO_TRACKING;
	}

	public String getName() {
		return ModuleFactory.PORTFOLIO_TRACKING_NAME;
	}
	
	public void initialize(IStateManager sm) {
		super.initialize(sm);
		sm.setContextPropertyValue(ContextLiteral.ProjectsId, "");
		sm.setContextPropertyValue(ContextLiteral.AssigneeId, ";-2;");
		// Column lists are ';'-separated, with a ';' at each end.
		sm.setContextPropertyValue(ContextLiteral.HiddenColumnId, ";Rank;Sprint;Epic Link;Priority;ParentKey;Predecessors;Successors;StartDate;Units;Responsible;Resolution;Reporter;Versions;Components;Labels;Created;");
		sm.setContextPropertyValue(ContextLiteral.ConsistenceChecking, GanttStateStore.getTrackingChecker());
		sm.setContextPropertyValue(ContextLiteral.DefaultStandardIssueType, GanttConstants.BUG_ISSUE_TYPE);
		sm.setContextPropertyValue(ContextLiteral.ShowEmptyGroupBy, GanttStateStore.getDefaultTrackingShowEmptyGroupBy());
	}
	
	@Override
	public Object preResetContext(IStateManager manager) {
		return manager.getContextPropertyValue(ContextLiteral.ProjectsId, ContextLiteral.ProjectsId.getDefaultValue());
	}
	
	@Override
	public void postResetContext(IStateManager manager, Object obj) {
		manager.setContextPropertyValue(ContextLiteral.ProjectsId, obj.toString());
	}
	/**
	 * These defaults differ from initialize: the hidden-column list here is shorter.
	 */
	@Override
	public String getDefaultValue(ContextLiteral contextLiteral,
			String defaultValue) {
		if(contextLiteral == ContextLiteral.ProjectsId){
			return "";
		}else if(contextLiteral == ContextLiteral.HiddenColumnId){
			return ";Rank;Priority;ParentKey;Predecessors;Successors;StartDate;Units;Responsible;Resolution;";
		}else if(contextLiteral == ContextLiteral.ConsistenceChecking){
			return GanttStateStore.getTrackingChecker();
		}
		return super.getDefaultValue(contextLiteral, defaultValue);
	}
}
