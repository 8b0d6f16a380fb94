package com.obvelin.jira.util;

import com.atlassian.httpclient.api.Response;
import com.obvelin.jira.ondemand.JiraConnectionInfo;
import com.obvelin.jira.ondemand.RuntimeConfig;
import com.obvelin.jira.ondemand.rest.PluginConstants;
import com.obvelin.jira.plugins.GanttAppContext;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Logging helpers. Every debug overload is skipped when RuntimeConfig.isProd is set, while the
 * error methods always log.
 */
public class TraceLogUtil {
	final static Logger logger = LoggerFactory
			.getLogger(TraceLogUtil.class);

	/**
	 * Log a message with the specific Marker at the DEBUG level according to
	 * the specified format and arguments, unless running in production.
	 */
	public static void debug(Marker marker, String format, Object arg1,
			Object arg2) {
		if (!RuntimeConfig.isProd)
			logger.debug(marker, format, arg1, arg2);
	}

	/**
	 * Log a message with the specific Marker at the DEBUG level according to
	 * the specified format and arguments, unless running in production.
	 */
	public static void debug(Marker marker, String format, Object... arguments) {
		if (!RuntimeConfig.isProd)
			logger.debug(marker, format, arguments);
	}

	/**
	 * Log a message with the specific Marker at the DEBUG level according to
	 * the specified format and argument, unless running in production.
	 */
	public static void debug(Marker marker, String format, Object arg) {
		if (!RuntimeConfig.isProd)
			logger.debug(marker, format, arg);
	}

	/**
	 * Log a message and an exception with the specific Marker at the DEBUG
	 * level.
	 */
	public static void debug(Marker marker, String format, Throwable throwable) {
		if (!RuntimeConfig.isProd)
			logger.debug(marker, format, throwable);
	}

	/**
	 * Log a message with the specific Marker at the DEBUG level.
	 */
	public static void debug(Marker marker, String message) {
		if (!RuntimeConfig.isProd)
			logger.debug(marker, message);
	}

	/**
	 * Log a message at the DEBUG level according to the specified format and
	 * arguments, unless running in production.
	 */
	public static void debug(String format, Object arg1, Object arg2) {
		if (!RuntimeConfig.isProd)
			logger.debug(format, arg1, arg2);
	}

	/**
	 * Log a message at the DEBUG level according to the specified format and
	 * arguments, unless running in production.
	 */
	public static void debug(String format, Object... arguments) {
		if (!RuntimeConfig.isProd)
			logger.debug(format, arguments);
	}

	/**
	 * Log a message at the DEBUG level according to the specified format and
	 * argument, unless running in production.
	 */
	public static void debug(String format, Object arg) {
		if (!RuntimeConfig.isProd)
			logger.debug(format, arg);
	}

	/**
	 * Log a message and an exception at the DEBUG level.
	 */
	public static void debug(String format, Throwable throwable) {
		// SLF4J treats a trailing Throwable as the exception, so its stack trace is logged with
		// the message.
		if (!RuntimeConfig.isProd)
			logger.debug(format, throwable);
	}

	/**
	 * Log a message at the DEBUG level.
	 */
	public static void debug(String format) {
		if (!RuntimeConfig.isProd)
			logger.debug(format);
	}

	/**
	 * Logged at ERROR in every environment, prefixed with the client key or with nothing when no
	 * key is known.
	 */
	public static void logRestApiError(Response response, String body) {
		logger.error(getClientKey() + response.getStatusText() + "--BODY--"
				+ "{" + body + "}");
	}

	/****************************************************************************************
	 * Common spots for logging in http
	 ***************************************************************************************/

	public static void logRestApiCall(String url, String jwt) {
		// Goes through debug, so nothing is logged in production.
		debug(getClientKey() + "Calling rest url at {} with Jwt [{}] ",
				url, jwt);
	}

	public static void logWebhookCallback(HttpServletRequest request,
			String body) {
		debug("Receiving web hook '{}' with body\n{}",
				request.getPathInfo(), body);
	}

	public static void logIncomingRequest(HttpServletRequest httpRequest) {
		// Guards both calls so the request URL string is not even built in production.
		if (!RuntimeConfig.isProd) {
			debug("Incoming {} request {}",
					httpRequest.getMethod(), httpRequest.getRequestURL()
							.toString());
				debug(
						"Header Jwt: [{}] , Referer: [{}]",
						httpRequest.getHeader(PluginConstants.AUTHORIZATION_HEADER),
						httpRequest.getHeader(PluginConstants.REFERER));
		}

	}

	public static void logException(Exception e) {
		logger.error(getClientKey() + e.getMessage(),e);
	}
	
	public static void logException(String message, Exception e) {
		logger.error(getClientKey() + message + " [" + e.getMessage() + "]",e);
	}

	/**
	 * Calls the logger directly, so unlike the debug helpers this is not suppressed in production.
	 */
	public static void logJiraConnection(JiraConnectionInfo info) {
		logger.debug(info.toString());
	}

	public static void logJwtError(String message, String jwt, String issuer,
			String sharedSecret) {
		// the shared secret itself is never written to the log
		logger.error(
				"Jwt error message: [{}] , jwt sig: [{}] , issuer: [{}] , secret key: [{}] ",
				message, jwt, issuer, sharedSecret == null ? null : "****");
	}

	public static void logBackupError(String format, String... params) {
		// The cast passes the strings as the argument list for the placeholders.
		logger.error(format, (Object[]) params);
	}

	public static void logBackupInfo(String format, String... params) {
		// Despite the name, this logs at DEBUG and is skipped in production.
		debug(format, (Object[]) params);
	}

	public static String getClientKey() {
		String clientKey = "";
		try {
			JiraConnectionInfo jiraConnectionInfo = GanttAppContext
					.getInstance().getJiraConnectionInfo();
			if (jiraConnectionInfo != null
					&& jiraConnectionInfo.getClientKey() != null) {
				clientKey = "@clientKey:[" + jiraConnectionInfo.getClientKey() + "], ";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return clientKey;
	}
}
