// Stand-in for the Jira REST Java client: small helpers for reading Jira REST v2 JSON.
package com.atlassian.jira.rest.client.internal.json;

import com.atlassian.jira.rest.client.api.RestClientException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public final class JsonParseUtil {
	private static final DateTimeFormatter JIRA_DATE_TIME = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
			.withOffsetParsed();
	private static final DateTimeFormatter JIRA_DATE = DateTimeFormat.forPattern("yyyy-MM-dd");

	private JsonParseUtil() {
	}

	/**
	 * Parses a Jira timestamp such as "2024-03-01T10:15:30.000+0100" (ISO forms are accepted too).
	 * Throws RestClientException on text that is not a timestamp.
	 */
	public static DateTime parseDateTime(String str) {
		if (str == null) {
			throw new RestClientException("No date-time value", null);
		}
		try {
			return JIRA_DATE_TIME.parseDateTime(str);
		} catch (IllegalArgumentException e) {
			try {
				return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(str);
			} catch (IllegalArgumentException e2) {
				throw new RestClientException("Invalid date-time: " + str, e2);
			}
		}
	}

	/**
	 * Parses a Jira date ("yyyy-MM-dd") at the start of that day; throws RestClientException on bad text.
	 */
	public static DateTime parseDate(String str) {
		try {
			return JIRA_DATE.parseDateTime(str);
		} catch (RuntimeException e) {
			throw new RestClientException("Invalid date: " + str, e);
		}
	}

	public static String formatDate(DateTime date) {
		return JIRA_DATE.print(date);
	}

	/** the value of a key when present and not JSON null, else null */
	public static String getOptionalString(JSONObject json, String key) {
		if (json.isNull(key)) {
			return null;
		}
		return json.optString(key, null);
	}

	/** a number (or numeric string) under the key, else null */
	public static Long getOptionalLong(JSONObject json, String key) throws JSONException {
		if (json.isNull(key)) {
			return null;
		}
		Object o = json.get(key);
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		String s = o.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		return Long.valueOf(s);
	}

	public static JSONObject getOptionalJsonObject(JSONObject json, String key) {
		if (json.isNull(key)) {
			return null;
		}
		return json.optJSONObject(key);
	}

	public static URI parseURI(String str) {
		try {
			return new URI(str);
		} catch (URISyntaxException e) {
			throw new RestClientException("Invalid URI: " + str, e);
		}
	}

	public static URI getOptionalURI(JSONObject json, String key) {
		String s = getOptionalString(json, key);
		return s != null ? parseURI(s) : null;
	}

	public static URI getSelfUri(JSONObject json) throws JSONException {
		return parseURI(json.getString("self"));
	}

	/**
	 * Texts of Jira's error answer: every "errorMessages" entry, then "field: message" for each
	 * "errors" member. Empty when the body is not such an answer.
	 */
	public static Collection<String> extractErrors(String body) {
		Collection<String> res = new ArrayList<String>();
		if (body == null || body.trim().isEmpty()) {
			return res;
		}
		try {
			JSONObject json = new JSONObject(body);
			JSONArray messages = json.optJSONArray("errorMessages");
			if (messages != null) {
				for (int i = 0; i < messages.length(); i++) {
					res.add(messages.getString(i));
				}
			}
			JSONObject errors = json.optJSONObject("errors");
			if (errors != null) {
				java.util.Iterator<?> it = errors.keys();
				while (it.hasNext()) {
					String k = (String) it.next();
					res.add(k + ": " + errors.getString(k));
				}
			}
		} catch (JSONException e) {
			// not a JSON error answer
		}
		return res;
	}
}
