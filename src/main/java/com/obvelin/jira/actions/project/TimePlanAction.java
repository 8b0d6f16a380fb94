/*
 * Project tab action whose inherited execute renders the module factory's projectPlanning module.
 */
package com.obvelin.jira.actions.project;

import com.obvelin.jira.module.Module;
import com.obvelin.jira.plugins.GanttAppContext;

public class TimePlanAction extends ProjectTabAction {
	@Override
	public Module getModule() {
		return GanttAppContext.getInstance().getModuleFactory().projectPlanning;
	}
}
