/*
 * Fills the Velocity context for the user profile page with the servlet base path, the plugin id
 * and the user's cache preference. The preference is read from the shared application context
 * singleton.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.interceptor.VelocityViewServletExt;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.plugins.UserPreference;
import com.obvelin.jira.util.JiraUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.context.Context;

public class GanttUserProfileContextProvider extends VelocityViewServletExt {
	@Override
	protected Context createContext(HttpServletRequest request,
			HttpServletResponse response) {
		Context c = super.createContext(request, response);
		GanttAppContext context = GanttAppContext.getInstance();
		UserPreference preference = context.getPreference();
		c.put("baseurl", getServletURL());
		c.put("pluginId", GanttConstants.PLUGIN_ID);
		c.put("cacheEnabled", preference.isCacheEnabled());
		return c;
	}

	private String getServletURL() {
		String value = JiraUtil.getBaseUrl();
		int index = value.indexOf("://");
		if (index >= 0) {
			index = value.indexOf("/", index + 3);
			if (index >= 0) {
				value = value.substring(index);
			} else {
				value = "";
			}
		}
		return value;
	}
}
