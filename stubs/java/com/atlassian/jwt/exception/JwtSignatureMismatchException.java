// Stand-in for the Atlassian JWT library: the signature of the JWT does not match the shared secret.
package com.atlassian.jwt.exception;

public class JwtSignatureMismatchException extends JwtVerificationException {

	public JwtSignatureMismatchException(String message) {
		super(message);
	}

	public JwtSignatureMismatchException(String message, Throwable cause) {
		super(message, cause);
	}
}
