// Stand-in for the Atlassian JWT library: picks the reader (shared secret) for a JWT from its unverified issuer.
package com.atlassian.jwt.reader;

import com.atlassian.jwt.exception.JwsUnsupportedAlgorithmException;
import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;

public interface JwtReaderFactory {

	JwtReader getReader(String jwt) throws JwsUnsupportedAlgorithmException,
			JwtUnknownIssuerException, JwtParseException, JwtIssuerLacksSharedSecretException;
}
