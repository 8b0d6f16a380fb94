// Stand-in for the Atlassian JWT library: base of the checked exceptions thrown when a JWT fails verification.
package com.atlassian.jwt.exception;

public abstract class JwtVerificationException extends Exception {

	protected JwtVerificationException(String message) {
		super(message);
	}

	protected JwtVerificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
