// Stand-in for the Atlassian JWT library: a verified JWT.
package com.atlassian.jwt;

public interface Jwt {

	/** The "iss" claim. */
	String getIssuer();
}
