/*
 * Issues and checks per-user tokens kept in a concurrent map on a single shared instance.
 */
package com.obvelin.jira.ondemand.rest.auth;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TokenManager {

	private static final String SEP = "~";

	private static TokenManager instance = new TokenManager();

	private Map<String, String> idToTokens = new ConcurrentHashMap<String, String>();

	public static TokenManager getInstance() {
		return instance;
	}
	
	/**
	 * The key is clientKey~userId~, and the token is that key followed by a random long, e.g.
	 * "c~u~-42". Each new call replaces the pair's previous token; null input gives an empty
	 * string.
	 */
	public String generateToken(String clientKey, String userId) {
		if (clientKey==null || userId==null) {
			return "";
		}
		
		String id = new StringBuilder(clientKey).append(SEP).append(userId).append(SEP).toString();
		
		try {
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			String token = new StringBuilder(id).append(sr.nextLong()).toString();
			idToTokens.put(id, token);
			return token;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	public boolean isTokenMatch(String clientKey, String userId, String token) {
		if (clientKey==null || userId==null || token==null) {
			return false;
		}

		String id = new StringBuilder(clientKey).append(SEP).append(userId).append(SEP).toString();
		// For a pair with no stored token this is null, which never equals the given token.
		String expect = idToTokens.get(id);
		
		return token.equals(expect);
	}

}
