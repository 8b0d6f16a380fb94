/*
 * Gathers shared add-on constants: the authentication mode flags, the plugin key, context and
 * keep-alive paths, context attribute names, request header names and certificate file names.
 */
package com.obvelin.jira.ondemand.rest;

public interface PluginConstants {

	final boolean USE_JWT = true;
	/**
	 * Derived as the negation of USE_JWT, so exactly one of the two modes is enabled and changing
	 * USE_JWT switches both.
	 */
	final boolean USE_OAUTH = !USE_JWT;

	final String PLUGIN_KEY = "com.obvelin.jira.plugins.jira-ganttchart-project";

	/**
	 * Interface fields are implicitly public static final, with or without the modifiers written.
	 */
	String GANTT_CONTEXT_PATH = "/ganttconnect";
	String PRO_KEEP_ALIVE_URL = "/rest/gantt-plugin/1.0/update/procKeepAlive";

	public final String PROJECT_ID = "ctx_project_id";
	public final String PROJECT_KEY = "ctx_project_key";
	public final String PRO_KEEP_ALIVE = "procKeepAlive";

	/**
	 * ajax request header name standard
	 */
	public final String REQUESTED_WITH = "x-requested-with";
	public final String XML_HTTP_REQUEST = "XMLHttpRequest";

	/**
	 * OAuth headers names
	 */
	public final String OAUTH_CONSUMER = "oauth_consumer_key";
	public final String AUTHORIZATION_HEADER = "Authorization";
	public final String REFERER = "referer";

	/**
	 * Certificate patterns
	 */
	public final String JIRA_PUB = "jira.pub";
	public final String JIRA_PEM = "jira.pem";

	public final String USER_ID = "user_id";
}
