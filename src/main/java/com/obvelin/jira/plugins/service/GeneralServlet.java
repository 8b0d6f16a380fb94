/*
 * Applies global Gantt configuration changes sent as GET parameters to the shared configuration
 * object, and writes no response body. Each setting changes only when its parameter is present.
 * Most of them also clear the shared task cache so that tasks are rebuilt under the new settings.
 * Auto-refresh and the assignable-scope flag leave the cache intact.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.model.TaskCache;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GeneralServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		GanttConfiguration config = GanttAppContext.getInstance()
				.getConfiguration();
		String autoRefresh = request.getParameter("autoRefresh");
		String interval = request.getParameter("interval");
		String dateFormat = request.getParameter("dateFormat");
		String customStartDate = request.getParameter("startDate");
		String customEndDate = request.getParameter("endDate");
		String customSubLink = request.getParameter("subLink");
		String greenhopper = request.getParameter("greenhopper");
		String respectJIRARule = request.getParameter("respectJIRARule");
		String allUsers = request.getParameter("allUsers");
		String specifyUsers = request.getParameter("specifyUsers");
		String scopeAssignable = request.getParameter("scopeAssignable");
		String allProjects = request.getParameter("allProjects");
		String enableProjects = request.getParameter("enableProjects");
		String directLink = request.getParameter("directLink");

		// supports auto-refresh
		if (autoRefresh != null && interval != null) {
			config.setAutoRefresh(autoRefresh);
			config.setRefreshInterval(interval);
		}
		// The cache is cleared after each setting that affects which tasks are loaded or how they
		// are formatted, so cached tasks never reflect old settings.
		TaskCache taskCache = GanttAppContext.getInstance().getTaskCache();
		if (dateFormat != null) {
			config.setDateFormat(dateFormat);
			taskCache.clear();
		}
		if (greenhopper != null) {
			config.setGreenhopperIntegrated(greenhopper);
			taskCache.clear();
		}
		// users setting
		if (allUsers != null) {
			config.setAllUsers(allUsers);
			taskCache.clear();
		}
		if (scopeAssignable != null) {
			// Only "checked" (as a checkbox posts it) or "true" enables the scope; any other
			// present value disables it.
			config.setScopeAssignable("checked".equals(scopeAssignable)
					|| "true".equals(scopeAssignable));
		}
		if (specifyUsers != null) {
			config.setSpecifyUsers(specifyUsers);
			taskCache.clear();
		}

		// supports projects setting
		if (allProjects != null) {
			config.setAllProjects(allProjects);
			taskCache.clear();
		}
		if (enableProjects != null) {
			config.setEnableProjects(enableProjects);
			taskCache.clear();
		}

		// custom field and child link settings
		if (request.getParameter("customField") != null) {
			// The client sends the literal text "null" for an unset field, which is mapped to a
			// real null here.
			if ("null".equals(customStartDate)) {
				customStartDate = null;
			}
			if ("null".equals(customEndDate)) {
				customEndDate = null;
			}
			config.setCustomStartField(customStartDate);
			config.setCustomEndField(customEndDate);
			config.setCustomChildLink(customSubLink);
			config.setRespectJIRARule(respectJIRARule);
			// A missing or non-"true" value, compared ignoring case, gives false.
			config.setCustomChildLinkDirect("true"
					.equalsIgnoreCase(directLink));
			taskCache.clear();
		}
	}
}
