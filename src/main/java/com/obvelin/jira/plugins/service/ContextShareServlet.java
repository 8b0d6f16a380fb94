/*
 * Manages each module's shared Gantt contexts through GET requests: adding a shared context,
 * deleting one or all of a module's shared contexts, and saving the groups, users and name filters
 * each one is shared with. Shared context names live in the module's state store, while the share
 * settings live in the plugin configuration, so adding or deleting a context updates both. For
 * CHANGE_OWNER the reply lists the filters owned by the named user. For every other operation the
 * reply is the JSON list of all modules with their shared contexts.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.module.ModuleFactory;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;
import com.obvelin.jira.store.GanttStateStore;
import com.obvelin.jira.util.JiraUtil;
import com.obvelin.jira.util.JsonUtil;
import com.obvelin.jira.util.SearchUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ContextShareServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static final String OPERATION_ADD_CONTEXT = "ADD_CONTEXT";

	private static final String OPERATION_DEL_MODULE = "DEL_MODULE";

	private static final String OPERATION_DEL_CONTEXT = "DEL_CONTEXT";

	private static final String OPERATION_SAVE_CONTEXT = "SAVE_CONTEXT";

	private static final String OPERATION_CHANGE_OWNER = "CHANGE_OWNER";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String operation = request.getParameter("operation");

		PrintWriter out = response.getWriter();

		GanttAppContext context = GanttAppContext.getInstance();
		GanttConfiguration config = GanttAppContext.getInstance().getConfiguration();
		ModuleFactory moduleFactory = context.getModuleFactory();

		if (OPERATION_ADD_CONTEXT.equals(operation)) {
			String moduleId = request.getParameter("moduleId");
			String contextName = request.getParameter("context");
			Module module = moduleFactory.getModuleById(moduleId);

			GanttStateStore stateStore = module.getGanttStateStore();
			stateStore.addShareContextName(module, contextName);
			JSONArray array = new JSONArray();
			JSONObject object = new JSONObject();
			// A new shared context starts out shared only with its creator, stored as a
			// one-element JSON array of the form {"name": current user id, "checked": true}.
			object.put("name", JiraUtil.getCurrentUserId());
			object.put("checked", true);
			array.add(object);
			config.setEnableShareUsers(moduleId, contextName, array.toString());
		} else if (OPERATION_DEL_MODULE.equals(operation)) {
			String moduleId = request.getParameter("moduleId");

			// A leading semicolon is dropped before the module lookup; for example ";m1" becomes
			// "m1".
			if (moduleId.startsWith(";")) {
				moduleId = moduleId.substring(1);
			}
			Module module = moduleFactory.getModuleById(moduleId);
			GanttStateStore stateStore = module.getGanttStateStore();
			String shareContexts = stateStore.getShareContextNames(module);
			if (shareContexts != null && shareContexts.trim().length() > 0) {
				// Stored names are semicolon-separated, and blank entries are skipped.
				String[] contexts = shareContexts.split(";");
				for (String contextName : contexts) {
					if (contextName.trim().equals("")) {
						continue;
					}
					// Each name is removed from the store together with its groups, users and name
					// filters, the same cleanup that DEL_CONTEXT performs for a single context.
					stateStore.removeShareContextName(module, contextName);
					config.removeEnableShareGroups(moduleId, contextName);
					config.removeEnableShareUsers(moduleId, contextName);
					config.removeShareNameFilters(moduleId, contextName);
				}
			}
		} else if (OPERATION_DEL_CONTEXT.equals(operation)) {
			String moduleId = request.getParameter("moduleId");
			String contextName = request.getParameter("context");
			Module module = moduleFactory.getModuleById(moduleId);

			GanttStateStore stateStore = module.getGanttStateStore();
			stateStore.removeShareContextName(module, contextName);
			config.removeEnableShareGroups(moduleId, contextName);
			config.removeEnableShareUsers(moduleId, contextName);
			config.removeShareNameFilters(moduleId, contextName);
		} else if (OPERATION_SAVE_CONTEXT.equals(operation)) {
			String moduleId = request.getParameter("moduleId");
			String contextName = request.getParameter("context");
			String groups = request.getParameter("groups");
			String users = request.getParameter("users");
			String nameFilters = request.getParameter("nameFilter");
			// The three settings are handed to the configuration as the raw request strings,
			// without parsing.
			config.setEnableShareGroups(moduleId, contextName, groups);
			config.setEnableShareUsers(moduleId, contextName, users);
			config.setShareNameFilters(moduleId, contextName, nameFilters);
		}

		// This is a separate if rather than another else-if, so every operation above, including
		// unknown or missing ones, ends with the module listing.
		if (OPERATION_CHANGE_OWNER.equals(operation)) {
			String userName = request.getParameter("currentUser");
			IUserBean user = JiraUtil.getUser(userName);
			out.print(SearchUtil.getOwnFilterJSONArray(user));
		} else {
			out.print(getAllModules());
		}
	}

	/**
	 * Builds a JSON array holding one object per module with its id, name and shared contexts.
	 */
	public static String getAllModules() {
		JSONArray ja = new JSONArray();
		Module[] allModules = GanttAppContext.getInstance().getModuleFactory().getModules();
		for (Module module : allModules) {
			JSONObject o = new JSONObject();
			o.put("moduleId", module.getId());
			o.put("moduleName", module.getName());
			o.put("contexts", JsonUtil.getShareContexts(module));
			ja.add(o);
		}
		return ja.toString();
	}
}
