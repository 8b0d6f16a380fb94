// Stand-in for the Atlassian JWT library: verifies a JWT signed with one issuer's shared secret.
package com.atlassian.jwt.reader;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtVerificationException;

import java.util.Map;

public interface JwtReader {

	/**
	 * Checks the signature, "exp"/"nbf" and every required claim (claim name -> verifier).
	 */
	Jwt read(String jwt, Map<String, ? extends JwtClaimVerifier> requiredClaims)
			throws JwtParseException, JwtVerificationException;
}
