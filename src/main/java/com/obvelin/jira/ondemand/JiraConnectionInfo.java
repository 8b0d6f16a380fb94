/*
 * Holds the connection values passed with a request: server host and context path, user, tab,
 * locale, license, time zone and project, plus clientKey and referer, which only their setters
 * fill. The copy methods fill the fields from request parameters or parameter maps under short
 * names such as xdm_e for the host and cp for the context path. getJiraServerUrl and
 * getLocaleObject then derive values from the fields, and getLocaleObject caches its result.
 */
package com.obvelin.jira.ondemand;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.obvelin.jira.ondemand.rest.PluginConstants;

public class JiraConnectionInfo {

	String clientKey;
	String userId;
	String host;
	String contextPath;
	String tabKey;
	String locale;
	String license;
	String timezone;
	String projectId;
	String projectKey;

	String referer;

	/**
	 * This is plain string concatenation, so a null host or context path shows up as the text
	 * "null". For host h and context path /jira the result is h/jira.
	 */
	public String getJiraServerUrl() {
		return host + contextPath;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getTabKey() {
		return tabKey;
	}

	public void setTabKey(String tabKey) {
		this.tabKey = tabKey;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getReferer() {
		return referer;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	public String getClientKey() {
		return clientKey;
	}

	public void setClientKey(String clientKey) {
		this.clientKey = clientKey;
	}
	
	/**
	 * Cache for getLocaleObject; it stays null until a non-null locale is first converted.
	 */
	private Locale localeObject;
	public Locale getLocaleObject(){
		// A null locale returns the JVM default on every call without caching it, so a locale set
		// later is still picked up.
		if(localeObject==null){
			if(locale==null){
				return Locale.getDefault();
			}
			//try to convert 
			if(locale.contains("-")){
				String[] parts= locale.split("-");
				 localeObject = new Locale(parts[0],parts[1]);
			}else{
				 localeObject= new Locale(locale);
			}
		}
		return localeObject;
	}
	
	/**
	 * copy properties from http request parameters 
	 * @param httpRequest
	 */
	public void copyFromRequestParams(HttpServletRequest httpRequest){
		// Each setter overwrites its field even when the parameter is absent, since getParameter
		// then gives null. clientKey and referer are left untouched.
		setUserId(httpRequest.getParameter(PluginConstants.USER_ID));
		setHost(httpRequest.getParameter("xdm_e"));
		setContextPath(httpRequest.getParameter("cp"));
		setTabKey(httpRequest.getParameter("xdm_c"));
		setLocale(httpRequest.getParameter("loc"));
		setLicense(httpRequest.getParameter("lic"));
		setTimezone(httpRequest.getParameter("tz"));
		setProjectId(httpRequest.getParameter(PluginConstants.PROJECT_ID));
		setProjectKey(httpRequest.getParameter(PluginConstants.PROJECT_KEY));
	}
	
	/**
	 * This uses the same parameter names as copyFromRequestParams, except that userId is not set.
	 * A key without values sets its field to null.
	 */
	public void copyFromMap(Multimap<String, String> params) {
		setHost(getSingleValue(params, "xdm_e"));
		setContextPath(getSingleValue(params, "cp"));
		setTabKey(getSingleValue(params, "xdm_c"));
		setLocale(getSingleValue(params, "loc"));
		setLicense(getSingleValue(params, "lic"));
		setTimezone(getSingleValue(params, "tz"));
		setProjectId(getSingleValue(params, PluginConstants.PROJECT_ID));
		setProjectKey(getSingleValue(params, PluginConstants.PROJECT_KEY));
	}
	
	/**
	 * This variant takes array-valued parameters and reads only the first value of each key.
	 */
	public void copyFromMap(Map<String, String[]> params) {
		setHost(getSingleValue(params, "xdm_e"));
		setContextPath(getSingleValue(params, "cp"));
		setTabKey(getSingleValue(params, "xdm_c"));
		setLocale(getSingleValue(params, "loc"));
		setLicense(getSingleValue(params, "lic"));
		setTimezone(getSingleValue(params, "tz"));
		setProjectId(getSingleValue(params, PluginConstants.PROJECT_ID));
		setProjectKey(getSingleValue(params, PluginConstants.PROJECT_KEY));
	}

	public static String getSingleValue(
			Multimap<String, String> params, String key) {
		// A Guava Multimap gives an empty collection for a missing key, so the size check is what
		// yields null. Otherwise the first value in iteration order is returned.
		Collection<String> values = params.get(key);
		if (values != null && values.size() > 0) {
			return values.iterator().next();
		} else {
			return null;
		}
	}
	
	public static String getSingleValue(
			Map<String, String[]> params, String key) {
		// A missing key gives null; otherwise the first array element is returned.
		String[] values = params.get(key);
		if(values==null){
			return null;
		}
		return params.get(key)[0];
	}

	@Override
	public String toString() {
		return "JiraConnectionInfo [clientKey=" + clientKey + ", userId="
				+ userId + ", host=" + host + ", contextPath=" + contextPath
				+ ", tabKey=" + tabKey + ", locale=" + locale + ", license="
				+ license + ", timezone=" + timezone + ", projectId="
				+ projectId + ", projectKey=" + projectKey + ", referer="
				+ referer + "]";
	}

	/**
	 * Manual check that parses "zh-CN" and prints the locale's display name, worded in the JVM's
	 * default locale.
	 */
	public static void main(String[] args) {
		
		JiraConnectionInfo in= new JiraConnectionInfo();
		in.setLocale("zh-CN");
		System.out.println(in.getLocaleObject().getDisplayName());
	}

}
