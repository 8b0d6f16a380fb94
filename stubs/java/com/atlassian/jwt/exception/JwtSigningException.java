// Stand-in for the Atlassian JWT library: a JWT could not be signed (unchecked).
package com.atlassian.jwt.exception;

public class JwtSigningException extends RuntimeException {

	public JwtSigningException(String message, Throwable cause) {
		super(message, cause);
	}
}
