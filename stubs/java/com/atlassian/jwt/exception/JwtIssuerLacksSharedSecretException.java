// Stand-in for the Atlassian JWT library: no shared secret is known for the issuer of the JWT.
package com.atlassian.jwt.exception;

public class JwtIssuerLacksSharedSecretException extends Exception {

	public JwtIssuerLacksSharedSecretException(String message) {
		super(message);
	}
}
