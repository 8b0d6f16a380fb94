// Stand-in for the Atlassian JWT library: the claims a JWT must carry for a given request.
package com.atlassian.jwt.core.reader;

import com.atlassian.jwt.CanonicalHttpRequest;
import com.atlassian.jwt.core.HttpRequestCanonicalizer;
import com.atlassian.jwt.exception.JwtInvalidClaimException;
import com.atlassian.jwt.reader.JwtClaimVerifier;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;

public class JwtClaimVerifiersBuilder {

	/** "qsh" must equal the hash of the canonical request. */
	public static Map<String, ? extends JwtClaimVerifier> build(CanonicalHttpRequest request)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		final String qsh = HttpRequestCanonicalizer.computeCanonicalRequestHash(request);
		JwtClaimVerifier verifier = new JwtClaimVerifier() {
			@Override
			public void verify(Object claim) throws JwtInvalidClaimException {
				if (!qsh.equals(claim)) {
					throw new JwtInvalidClaimException("qsh mismatch: expected [" + qsh + "], got [" + claim + "]");
				}
			}
		};
		return Collections.singletonMap("qsh", verifier);
	}
}
