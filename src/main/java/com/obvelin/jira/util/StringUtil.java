package com.obvelin.jira.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

/**
 * String helpers. A "list" here is one string of items, each followed by a separator, e.g.
 * "Q3;Default;Sprint;".
 */
public class StringUtil {

	/**
	 * Jira REST date-time form, e.g. "2024-05-10T17:00:00.000+0200", in which date custom field
	 * values are sent. Not thread-safe, like any SimpleDateFormat.
	 */
	public static final DateFormat duedate_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/**
	 * Whole-item test: "Sprint" is in "Q3;Sprint;" but not in "Q3;Sprint 2;". A null list holds
	 * nothing.
	 */
	public static boolean contains(String list, String sep, String item) {
		if (list == null || item == null) {
			return false;
		}
		for (String s : list.split(Pattern.quote(sep))) {
			if (s.equals(item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops every whole occurrence of item and returns the rest with each item followed by sep,
	 * e.g. ("Q3;Default;Sprint;", ";", "Default") gives "Q3;Sprint;". Null stays null.
	 */
	public static String removeContain(String list, String sep, String item) {
		if (list == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String s : list.split(Pattern.quote(sep))) {
			if (s.length() > 0 && !s.equals(item)) {
				sb.append(s).append(sep);
			}
		}
		return sb.toString();
	}

	/**
	 * UTF-8 URL encoding for a query parameter value; a space becomes "+".
	 */
	public static String encodeURL(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True for a non-null text with at least one non-blank character.
	 */
	public static boolean stringSet(String text) {
		return text != null && text.trim().length() > 0;
	}

	/**
	 * Each entry is trimmed; a non-numeric entry throws NumberFormatException.
	 */
	public static Long[] stringToLongArray(String[] values) {
		Long[] result = new Long[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = Long.valueOf(values[i].trim());
		}
		return result;
	}

	/**
	 * Strips repeated leading and trailing tokens. With one token it is stripped at both ends,
	 * with two the first is stripped at the start and the second at the end: trim("[1;2]", "[",
	 * "]") gives "1;2", trim(";;1;2;", ";") gives "1;2". Null stays null.
	 */
	public static String trim(String text, String... tokens) {
		if (text == null || tokens.length == 0) {
			return text;
		}
		String leading = tokens[0];
		String trailing = tokens.length > 1 ? tokens[1] : tokens[0];
		if (leading.length() > 0) {
			while (text.startsWith(leading)) {
				text = text.substring(leading.length());
			}
		}
		if (trailing.length() > 0) {
			while (text.endsWith(trailing)) {
				text = text.substring(0, text.length() - trailing.length());
			}
		}
		return text;
	}
}
