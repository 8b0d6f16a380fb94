// Stand-in for the Atlassian JWT library: tells whether an issuer ("iss") is accepted.
package com.atlassian.jwt.core.reader;

public interface JwtIssuerValidator {

	boolean isValid(String issuer);
}
