// Stand-in for the Atlassian JWT library: the JWT expired ("exp") longer ago than the accepted leeway.
package com.atlassian.jwt.exception;

public class JwtExpiredException extends JwtVerificationException {

	public JwtExpiredException(String message) {
		super(message);
	}
}
