/*
 * Checks the page tokens of the singleton TokenManager. A token generated for a tenant and user
 * matches only that pair, and a newer token for the same pair replaces the older one. A missing
 * tenant or token gives no token and no match.
 */
package com.obvelin.jira.ondemand.rest.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An AJAX call whose JWT has expired is let in by the page's gantt-token. */
public class TokenManagerTest {

	/**
	 * One shared instance, so tokens generated here stay in it for every test of the run.
	 */
	private final TokenManager tokens = TokenManager.getInstance();

	@Test
	public void tokenOfAPageMatchesOnlyItsTenantAndUserUntilTheNextPage() {
		String first = tokens.generateToken("tenant-a", "alice");
		assertTrue(tokens.isTokenMatch("tenant-a", "alice", first));
		assertFalse(tokens.isTokenMatch("tenant-a", "bob", first));
		assertFalse(tokens.isTokenMatch("tenant-b", "alice", first));

		// Generating again for the same tenant and user is what makes the first token stop
		// matching.
		String second = tokens.generateToken("tenant-a", "alice");
		assertTrue(tokens.isTokenMatch("tenant-a", "alice", second));
		assertFalse(tokens.isTokenMatch("tenant-a", "alice", first));
	}

	@Test
	public void missingPartsGiveNoTokenAndNoMatch() {
		assertEquals("", tokens.generateToken(null, "alice"));
		assertFalse(tokens.isTokenMatch("tenant-a", "alice", null));
		assertFalse(tokens.isTokenMatch("tenant-a", "nobody", ""));
	}
}
