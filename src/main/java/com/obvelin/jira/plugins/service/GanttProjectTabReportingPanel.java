/*
 * Hands the project reporting module from the application context's module factory to the shared
 * project tab panel base.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.module.Module;
import com.obvelin.jira.plugins.GanttAppContext;

public class GanttProjectTabReportingPanel extends AbstractProjectTabPanel {
    @Override
    Module getModule() {
        return GanttAppContext.getInstance().getModuleFactory().projectReporting;
    }
}
