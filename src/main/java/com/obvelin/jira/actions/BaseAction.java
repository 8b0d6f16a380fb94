package com.obvelin.jira.actions;

import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;
import com.obvelin.jira.util.SystemJson;
import com.opensymphony.xwork2.ActionSupport;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;

/**
 * Base of the Struts actions. The servlet interceptor hands over the request and response; the
 * Velocity view reads the variables an action puts into the request.
 */
@SuppressWarnings({ "serial", "deprecation" })
public class BaseAction extends ActionSupport implements ServletRequestAware, ServletResponseAware {

	/**
	 * Request attribute VelocityViewServletExt copies into the Velocity context.
	 */
	private static final String STRUTS_VELOCITY_VARIABLES = "struts_velocity_variables";

	private transient HttpServletRequest request;

	private transient HttpServletResponse response;

	@Override
	public String execute() {
		return SUCCESS;
	}

	public void setServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	public void setServletResponse(HttpServletResponse response) {
		this.response = response;
	}

	/**
	 * Makes each entry of the map a variable of the page template.
	 */
	public void setVelocityVariables(Map<String, Object> map) {
		HttpServletRequest r = request != null ? request : ServletActionContext.getRequest();
		r.setAttribute(STRUTS_VELOCITY_VARIABLES, map);
	}

	public GanttConfiguration getGanttConfiguration() {
		return GanttAppContext.getInstance().getConfiguration();
	}

	/**
	 * True unless the Jira site holds a valid licence of the add-on (see SystemJson).
	 */
	public boolean isExpire() {
		return !SystemJson.isLicenceValid();
	}

	/**
	 * null becomes "".
	 */
	public String trimNull(String value) {
		if (value == null) {
			return "";
		}
		return value;
	}
}
