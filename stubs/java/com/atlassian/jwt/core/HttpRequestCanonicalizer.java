// Stand-in for the Atlassian JWT library: the canonical request and its hash (claim "qsh").
package com.atlassian.jwt.core;

import com.atlassian.jwt.CanonicalHttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Canonical request = UPPER(method) + "&amp;" + canonical path + "&amp;" + canonical query.
 * <ul>
 * <li>path: the relative path without one trailing "/", "/" if empty, starting with "/", "&amp;" as "%26";</li>
 * <li>query: every parameter except "jwt", as encoded name "=" encoded values joined by ",",
 * sorted by encoded name (values by encoded value), joined by "&amp;".</li>
 * </ul>
 * Encoding is URLEncoder (UTF-8) with "+" as "%20", "*" as "%2A" and "%7E" as "~".
 */
public class HttpRequestCanonicalizer {

	private static final char SEPARATOR = '&';

	public static String canonicalize(CanonicalHttpRequest request) throws UnsupportedEncodingException {
		return request.getMethod().toUpperCase() + SEPARATOR + canonicalizePath(request.getRelativePath())
				+ SEPARATOR + canonicalizeQuery(request.getParameterMap());
	}

	public static String computeCanonicalRequestHash(CanonicalHttpRequest request)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		return JwtUtil.computeSha256Hash(canonicalize(request));
	}

	private static String canonicalizePath(String path) {
		if (path == null) {
			path = "";
		}
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		return path.replace("&", "%26");
	}

	private static String canonicalizeQuery(Map<String, String[]> parameters) throws UnsupportedEncodingException {
		if (parameters == null) {
			return "";
		}
		TreeMap<String, List<String>> sorted = new TreeMap<String, List<String>>();
		for (Map.Entry<String, String[]> e : parameters.entrySet()) {
			if (JwtUtil.JWT_PARAM_NAME.equals(e.getKey())) {
				continue;
			}
			List<String> values = new ArrayList<String>();
			if (e.getValue() != null) {
				for (String value : e.getValue()) {
					values.add(percentEncode(value == null ? "" : value));
				}
			}
			Collections.sort(values);
			sorted.put(percentEncode(e.getKey()), values);
		}
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, List<String>> e : sorted.entrySet()) {
			if (query.length() > 0) {
				query.append(SEPARATOR);
			}
			query.append(e.getKey()).append('=').append(String.join(",", e.getValue()));
		}
		return query.toString();
	}

	private static String percentEncode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
