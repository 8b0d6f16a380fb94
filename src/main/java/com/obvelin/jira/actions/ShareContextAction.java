/*
 * Serves JSON strings to the shared-context screen: every module with its share contexts, the
 * current user's name and display name, and the filters owned by each user.
 */
package com.obvelin.jira.actions;

import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.util.JiraUtil;
import com.obvelin.jira.util.JsonUtil;
import com.obvelin.jira.util.SearchUtil;

import java.util.Collection;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ShareContextAction extends BaseAction {
	private static final long serialVersionUID = 1L;

	/**
	 * Produces one object per module, in the order the module factory returns them.
	 */
	public String getAllModules() {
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

	public String getDefaultUser() {
		IUserBean remoteUser = JiraUtil.getRemoteUser();
		JSONObject o = new JSONObject();
		o.put("name", remoteUser.getName());
		o.put("dispalyName", remoteUser.getDisplayName());
		return o.toString();
	}

	/**
	 * Makes one SearchUtil filter lookup per user, so the cost grows with the number of users.
	 */
	public String getNameFilters() {
		JSONArray ja = new JSONArray();
		Collection<IUserBean> allUsers = JiraUtil.getAllUsers();
		for (IUserBean user : allUsers) {
			JSONObject o = new JSONObject();
			o.put("user", user.getName());
			o.put("filters", SearchUtil.getOwnFilterJSONArray(user));
			ja.add(o);
		}
		return ja.toString();
	}

	public String getPageTitle() {
		return JiraUtil.getI18NText("gantt.menu.admin.sharedata");
	}

}
