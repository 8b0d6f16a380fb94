// Stand-in for the Atlassian JWT library: finding the JWT in a request, SHA-256 hex.
package com.atlassian.jwt.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.HttpServletRequest;

public class JwtUtil {

	/** Query parameter that carries the JWT (and is left out of the query string hash). */
	public static final String JWT_PARAM_NAME = "jwt";

	private static final String JWT_AUTH_HEADER_PREFIX = "JWT ";

	/**
	 * The JWT of a request: the "jwt" parameter, else the token of an
	 * "Authorization: JWT &lt;token&gt;" header, else null.
	 */
	public static String extractJwt(HttpServletRequest request) {
		String jwt = request.getParameter(JWT_PARAM_NAME);
		if (jwt != null && !jwt.isEmpty()) {
			return jwt;
		}
		String header = request.getHeader("Authorization");
		if (header != null && header.startsWith(JWT_AUTH_HEADER_PREFIX)) {
			jwt = header.substring(JWT_AUTH_HEADER_PREFIX.length()).trim();
			if (!jwt.isEmpty()) {
				return jwt;
			}
		}
		return null;
	}

	/** Lower-case hex SHA-256 of the UTF-8 bytes of the string. */
	public static String computeSha256Hash(String s) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}
}
