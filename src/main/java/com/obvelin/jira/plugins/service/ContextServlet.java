/*
 * Handles GET requests that read or update a user's working calendar, list the users the plugin is
 * enabled for, or delete saved contexts from the Gantt state store. The operation parameter picks
 * the branch. Any other or missing operation falls through to context deletion for each
 * comma-separated name in the user parameter. Calendar replies and the user list are written as
 * JSON to the response writer. Deletion writes no reply.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.module.ModuleFactory;
import com.obvelin.jira.plugins.CalendarStoreUtil;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;
import com.obvelin.jira.plugins.UserPreference;
import com.obvelin.jira.plugins.WorkingCalendar;
import com.obvelin.jira.store.GanttStateStore;
import com.obvelin.jira.util.JiraUtil;
import com.obvelin.jira.util.JsonUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class ContextServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final String OPERATION_USER_CALENDAR = "CHANGE_USER";
	private static final String OPERATION_UPDATE_CALENDAR = "UPDATE_CALENDAR";
	private static final String OPERATION_LOAD_ALL = "LOAD_ALL";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String operation = request.getParameter("operation");
		// Holds one name for the calendar operations, or a comma-separated list of names for
		// context deletion.
		String userNames = request.getParameter("user");
		String calendarJson = request.getParameter("calendarJson");
		String calendarId = request.getParameter("calendarId");
		PrintWriter out = response.getWriter();

		GanttAppContext context = GanttAppContext.getInstance();

		if (OPERATION_USER_CALENDAR.equals(operation)) {
			getUserCalendar(userNames, out, context);
		} else if (OPERATION_UPDATE_CALENDAR.equals(operation)) {
			// A blank user skips the update and writes no reply, so the client receives an empty
			// body.
			if ((userNames != null) && (userNames.trim().length() > 0)) {
				JSONObject calJson = (JSONObject) JsonUtil.parseJSON(calendarJson);
				UserPreference preference = context.getPreference(userNames);
				CalendarStoreUtil.updateUserCalendar(preference, calJson);
				// Replies with the calendar as read back through getUserCalendar after the update.
				getUserCalendar(userNames, out, context);
			}
		} else if (OPERATION_LOAD_ALL.equals(operation)) {

			// The user list is built with the non-free configuration checks, and the same flag is
			// passed to the JSON conversion.
			boolean freeLicense = false;
			Map<String, String> enabledUserMap = getEnabledUserMap(freeLicense);
			out.print(JsonUtil.convertMapToJSONString(enabledUserMap, freeLicense));
		} else {
			GanttStateStore store = context.getGanttStateStore();
			ModuleFactory moduleFactory = context.getModuleFactory();

			String[] userArrs = null;

			if ((userNames != null) && (userNames.trim().length() > 0)) {
				userArrs = userNames.split(",");
			}

			// With no user names there is nothing to delete, so the request ends with an empty
			// reply.
			if (userArrs == null) {
				return;
			}

			for (String name : userArrs) {
				IUserBean user = JiraUtil.getUser(name);

				// A comma-separated list of module ids; when blank, every module is cleared for
				// the user.
				String moduleValue = request.getParameter("module");

				if ((moduleValue == null) || (moduleValue.trim().length() <= 0)) {
					// Names that resolve to no user are skipped in the all-modules case.
					if (user == null) {
						continue;
					}
					// Delete all contexts of the user in every module
					Module[] allModules = moduleFactory.getModules();
					for (Module mod : allModules) {
						// Stored context names form one semicolon-separated string; for example
						// "a;;b" splits to a, an empty entry and b, and the empty entry is
						// skipped.
						String contextValue = store.getMultiContextNames(mod, user);
						if ((contextValue != null) && (contextValue.trim().length() > 0)) {
							String[] contexts = contextValue.split(";");
							for (String contextName : contexts) {
								if (contextName.length() != 0) {
									// Both the saved context data and its entry in the stored name
									// list are removed, so later name listings no longer include
									// it.
									store.deleteContext(user, mod, contextName);
									store.removeContextName(user, mod, contextName);
								}
							}
						}
					}
				} else {
					String[] moduleIds = moduleValue.split(",");
					for (String id : moduleIds) {
						Module module = moduleFactory.getModuleById(id);
						// Unlike the stored list, this parameter is comma-separated, and the same
						// names are applied to every module id in the request.
						String contextValue = request.getParameter("context");
						if ((contextValue != null) && (contextValue.trim().length() > 0)) {
							String[] contexts = contextValue.split(",");
							if (contexts.length > 0) {
								for (String contextName : contexts) {
									if (contextName.length() != 0) {
										store.deleteContext(user, module, contextName);
										store.removeContextName(user, module, contextName);
									}
								}
							}
						} else {
							// Delete all contexts of the user in this module
							if ((id.length() > 0) && (module != null)) {
								contextValue = store.getMultiContextNames(module, user);
								if ((contextValue != null) && (contextValue.trim().length() > 0)) {
									String[] contexts = contextValue.split(";");
									for (String contextName : contexts) {
										if (contextName.length() != 0) {
											store.deleteContext(user, module, contextName);
											store.removeContextName(user, module, contextName);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Writes the user's calendar as JSON, substituting an empty calendar object when the
	 * preference holds none.
	 */
	private void getUserCalendar(String userName, PrintWriter out, GanttAppContext context) {
		UserPreference preference = context.getPreference(userName);
		WorkingCalendar workingCalendar = preference.getCalendar();
		JSONObject calJson = null;
		if (workingCalendar == null) {
			calJson = CalendarStoreUtil.createEmptyCalendar();
		} else {
			calJson = CalendarStoreUtil.convertCalendarToJson(workingCalendar);
		}
		out.print(calJson.toString());
	}

	/**
	 * Returns a map of user name to display name. When all users are enabled, it gathers the
	 * assignable users of the enabled projects: every project if all are enabled, otherwise the
	 * configured ids that still resolve. When not all users are enabled, it returns the configured
	 * enabled-user map.
	 */
	static Map<String, String> getEnabledUserMap(boolean freeUser) {
		GanttConfiguration config = GanttAppContext.getInstance().getConfiguration();
		Map<String, String> userMap = new HashMap<String, String>();
		if (config.isAllEnabledUsers(freeUser)) {
			Collection<IProjectBean> projects;
			if (!config.isAllEnabledProjects(freeUser)) {
				projects = new ArrayList<IProjectBean>();
				Map<Long, String> map = config.getEnabledProjectMap(freeUser);
				// Project ids that no longer resolve to a project are dropped.
				for (Long id : map.keySet()) {
					IProjectBean bean = JiraUtil.getProject(id);
					if (bean != null) {
						projects.add(bean);
					}
				}
			} else {
				projects = JiraUtil.getProjects();
			}
			@SuppressWarnings("deprecation")
			Collection<IUserBean> assignableUsers = JiraUtil.getAllAssignableUsers(projects);
			for (IUserBean user : assignableUsers) {
				// A user assignable in several projects ends up with a single entry, keyed by
				// name.
				userMap.put(user.getName(), user.getDisplayName());
			}
			return userMap;
		} else {
			userMap = config.getEnabledUserMap(freeUser);
		}
		return userMap;
	}
}
