/*
 * Static logging helpers that write DEBUG messages to one named log4j logger. The overloads add a
 * module id prefix, fill MessageFormat placeholders or turn a stack trace into text. A helper also
 * turns a millisecond string into a readable timestamp.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.module.Module;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class AppLogger {
	private static final Logger LOG = Logger
			.getLogger("com.obvelin.jira.ganttchart.project");

	public static void log(String message) {
		LOG.log(Priority.DEBUG, message);
	}

	public static boolean isDebugEnabled() {
		return LOG.isDebugEnabled();
	}

	public static void log(String message, Module module) {
		LOG.log(Priority.DEBUG, module.getId() + ": " + message);
	}

	/**
	 * The full stack trace is printed into an in-memory buffer and logged as one DEBUG message.
	 */
	public static void log(Throwable e) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream(out);
		e.printStackTrace(printStream);
		log(out.toString());
	}

	/**
	 * Placeholders are filled by position. For example, "Loaded {0} of {1}" with "3" and "5" gives
	 * "Loaded 3 of 5".
	 */
	public static void log(String message, String... args) {
		MessageFormat form = new MessageFormat(message);
		LOG.log(Priority.DEBUG, form.format(args));
	}

	/**
	 * Non-numeric input, including null, returns "Date error: " followed by the input instead of
	 * throwing.
	 */
	public static String dateFormat(String millis) {
		try {
			return new Timestamp(Long.parseLong(millis)).toString();
		} catch (NumberFormatException e) {
			return "Date error: " + millis;
		}
	}
}
