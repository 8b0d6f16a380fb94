// Stand-in for the Atlassian JWT library: checks the value of one required claim.
package com.atlassian.jwt.reader;

import com.atlassian.jwt.exception.JwtVerificationException;

public interface JwtClaimVerifier {

	/** Throws if the claim value (as parsed from the claims JSON) is not acceptable. */
	void verify(Object claim) throws JwtVerificationException;
}
