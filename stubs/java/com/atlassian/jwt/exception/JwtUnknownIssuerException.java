// Stand-in for the Atlassian JWT library: the issuer ("iss") of the JWT is missing or not accepted.
package com.atlassian.jwt.exception;

public class JwtUnknownIssuerException extends Exception {

	public JwtUnknownIssuerException(String message) {
		super(message);
	}
}
