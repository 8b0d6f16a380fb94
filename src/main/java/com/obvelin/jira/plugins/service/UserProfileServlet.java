/*
 * Updates the current user's cache preference from a GET request without writing a response. Only
 * the exact value "true" enables caching, any other present value disables it, and a missing
 * parameter leaves the preference unchanged.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.UserPreference;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserProfileServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		GanttAppContext context = GanttAppContext.getInstance();
		UserPreference preference = context.getPreference();
		String cacheEnabled = request.getParameter("cacheEnabled");
		if (cacheEnabled != null) {
			preference.setCacheEnabled("true".equals(cacheEnabled));
		}
	}
}
