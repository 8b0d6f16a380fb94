// Stand-in for the Atlassian JWT library: the JWT is signed with an algorithm other than HS256.
package com.atlassian.jwt.exception;

public class JwsUnsupportedAlgorithmException extends JwtVerificationException {

	public JwsUnsupportedAlgorithmException(String message) {
		super(message);
	}
}
