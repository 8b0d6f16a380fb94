/*
 * Hands the project planning module from the application context's module factory to the shared
 * project tab panel base class.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.module.Module;
import com.obvelin.jira.plugins.GanttAppContext;

/**
 * Project Planning Tab.
 * 
 */
public class GanttProjectTabPanel extends AbstractProjectTabPanel {
    @Override
    public Module getModule() {
        return GanttAppContext.getInstance().getModuleFactory().projectPlanning;
    }
}
