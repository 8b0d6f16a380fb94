// Stand-in for the Atlassian JWT library: builds the claims JSON of a JWT.
package com.atlassian.jwt.writer;

public interface JwtJsonBuilder {

	/** Claim "iss". */
	JwtJsonBuilder issuer(String iss);

	/** Claim "sub". */
	JwtJsonBuilder subject(String sub);

	/** Claim "iat", seconds since the epoch. */
	JwtJsonBuilder issuedAt(long iat);

	/** Claim "exp", seconds since the epoch. */
	JwtJsonBuilder expirationTime(long exp);

	/** Claim "qsh", the query string hash (see HttpRequestCanonicalizer). */
	JwtJsonBuilder queryHash(String qsh);

	/** The claims as JSON text. */
	String build();
}
