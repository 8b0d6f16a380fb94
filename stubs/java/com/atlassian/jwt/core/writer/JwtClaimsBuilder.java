// Stand-in for the Atlassian JWT library: claims taken from an HTTP request.
package com.atlassian.jwt.core.writer;

import com.atlassian.jwt.CanonicalHttpRequest;
import com.atlassian.jwt.core.HttpRequestCanonicalizer;
import com.atlassian.jwt.writer.JwtJsonBuilder;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class JwtClaimsBuilder {

	/** Sets "qsh" to the hash of the canonical request. */
	public static void appendHttpRequestClaims(JwtJsonBuilder jsonBuilder, CanonicalHttpRequest request)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		jsonBuilder.queryHash(HttpRequestCanonicalizer.computeCanonicalRequestHash(request));
	}
}
