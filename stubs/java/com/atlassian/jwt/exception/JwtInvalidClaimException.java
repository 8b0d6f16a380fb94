// Stand-in for the Atlassian JWT library: a claim is missing or has a wrong value (e.g. "qsh"), or "nbf" lies in the future.
package com.atlassian.jwt.exception;

public class JwtInvalidClaimException extends JwtVerificationException {

	public JwtInvalidClaimException(String message) {
		super(message);
	}
}
