// Stand-in for the Atlassian JWT library: creates JWT writers.
package com.atlassian.jwt.writer;

import com.atlassian.jwt.SigningAlgorithm;

public interface JwtWriterFactory {

	/** A writer that signs with the given shared secret (HMAC). */
	JwtWriter macSigningWriter(SigningAlgorithm algorithm, String sharedSecret);
}
