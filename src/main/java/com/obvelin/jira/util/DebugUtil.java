package com.obvelin.jira.util;

import com.obvelin.jira.plugins.AppLogger;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Debug output for filters, web hooks and authentication handlers. Everything goes through
 * AppLogger at DEBUG level, so nothing is written when debug logging is off.
 */
public class DebugUtil {

	public static void log(String message) {
		AppLogger.log(message);
	}

	public static void log(Throwable e) {
		AppLogger.log(e);
	}

	/**
	 * One line per header, "name: value".
	 */
	public static void printHeader(HttpServletRequest request) {
		if (!AppLogger.isDebugEnabled()) {
			return;
		}
		StringBuilder sb = new StringBuilder("==== Headers of ").append(request.getRequestURI()).append(" ====");
		Enumeration<String> names = request.getHeaderNames();
		while (names != null && names.hasMoreElements()) {
			String name = names.nextElement();
			sb.append("\n").append(name).append(": ").append(request.getHeader(name));
		}
		log(sb.toString());
	}

	/**
	 * One line per parameter, "name=value1,value2".
	 */
	public static void printParameters(HttpServletRequest request) {
		if (!AppLogger.isDebugEnabled()) {
			return;
		}
		StringBuilder sb = new StringBuilder("==== Parameters of ").append(request.getRequestURI()).append(" ====");
		Enumeration<String> names = request.getParameterNames();
		while (names != null && names.hasMoreElements()) {
			String name = names.nextElement();
			sb.append("\n").append(name).append("=").append(String.join(",", request.getParameterValues(name)));
		}
		log(sb.toString());
	}
}
