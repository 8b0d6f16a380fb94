// Stand-in for the Atlassian JWT library: chooses the shared secret of a JWT's issuer, on nimbus-jose-jwt.
package com.atlassian.jwt.core.reader;

import com.atlassian.jwt.exception.JwsUnsupportedAlgorithmException;
import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;
import com.atlassian.jwt.reader.JwtReader;
import com.atlassian.jwt.reader.JwtReaderFactory;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSObject;

public class NimbusJwtReaderFactory implements JwtReaderFactory {

	private final JwtIssuerValidator issuerValidator;
	private final JwtIssuerSharedSecretService secretService;
	private final int leewaySeconds;

	/** Readers of this factory accept "exp"/"nbf" off by up to leewaySeconds. */
	protected NimbusJwtReaderFactory(JwtIssuerValidator issuerValidator, JwtIssuerSharedSecretService secretService,
			int leewaySeconds) {
		this.issuerValidator = issuerValidator;
		this.secretService = secretService;
		this.leewaySeconds = leewaySeconds;
	}

	/**
	 * Reads the issuer of the (not yet verified) JWT, checks it and returns a reader
	 * with the issuer's shared secret.
	 */
	@Override
	public JwtReader getReader(String jwt) throws JwsUnsupportedAlgorithmException, JwtUnknownIssuerException,
			JwtParseException, JwtIssuerLacksSharedSecretException {
		JWSObject jwsObject = NimbusJwtReader.parse(jwt);
		String issuer = NimbusJwtReader.claims(jwsObject).getIssuer();
		if (issuer == null || !issuerValidator.isValid(issuer)) {
			throw new JwtUnknownIssuerException("unknown issuer: " + issuer);
		}
		String sharedSecret = secretService.getSharedSecret(issuer);
		if (sharedSecret == null) {
			throw new JwtIssuerLacksSharedSecretException("no shared secret for issuer: " + issuer);
		}
		if (!JWSAlgorithm.HS256.equals(jwsObject.getHeader().getAlgorithm())) {
			throw new JwsUnsupportedAlgorithmException("unsupported algorithm: " + jwsObject.getHeader().getAlgorithm());
		}
		return new NimbusJwtReader(sharedSecret, leewaySeconds);
	}
}
