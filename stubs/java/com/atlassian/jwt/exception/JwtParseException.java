// Stand-in for the Atlassian JWT library: the JWT is not a well-formed JWS with a JSON claims set.
package com.atlassian.jwt.exception;

public class JwtParseException extends Exception {

	public JwtParseException(String message) {
		super(message);
	}

	public JwtParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
