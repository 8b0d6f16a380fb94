// Stand-in for the Atlassian JWT library: gives the shared secret of an issuer ("iss").
package com.atlassian.jwt.core.reader;

import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;

public interface JwtIssuerSharedSecretService {

	String getSharedSecret(String issuer) throws JwtIssuerLacksSharedSecretException, JwtUnknownIssuerException;
}
