// Stand-in for the Atlassian JWT library: JWT writers on nimbus-jose-jwt.
package com.atlassian.jwt.core.writer;

import com.atlassian.jwt.SigningAlgorithm;
import com.atlassian.jwt.exception.JwtSigningException;
import com.atlassian.jwt.writer.JwtWriter;
import com.atlassian.jwt.writer.JwtWriterFactory;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.MACSigner;

/**
 * Builds only HMAC writers; the Atlassian factory also has signingWriter for RSA private keys.
 */
public class NimbusJwtWriterFactory implements JwtWriterFactory {

	public NimbusJwtWriterFactory() {
	}

	@Override
	public JwtWriter macSigningWriter(SigningAlgorithm algorithm, String sharedSecret) {
		return new NimbusJwtWriter(JWSAlgorithm.parse(algorithm.name()), new MACSigner(sharedSecret));
	}

	private static class NimbusJwtWriter implements JwtWriter {

		private final JWSAlgorithm algorithm;
		private final JWSSigner signer;

		NimbusJwtWriter(JWSAlgorithm algorithm, JWSSigner signer) {
			this.algorithm = algorithm;
			this.signer = signer;
		}

		@Override
		public String jsonToJwt(String json) throws JwtSigningException {
			JWSHeader header = new JWSHeader.Builder(algorithm).type(JOSEObjectType.JWT).build();
			JWSObject jwsObject = new JWSObject(header, new Payload(json));
			try {
				jwsObject.sign(signer);
			} catch (JOSEException e) {
				throw new JwtSigningException("cannot sign the JWT: " + e.getMessage(), e);
			}
			return jwsObject.serialize();
		}
	}
}
