// Stand-in for the Atlassian JWT library: verifies HS256 JWTs with nimbus-jose-jwt.
package com.atlassian.jwt.core.reader;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.exception.JwsUnsupportedAlgorithmException;
import com.atlassian.jwt.exception.JwtExpiredException;
import com.atlassian.jwt.exception.JwtInvalidClaimException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtSignatureMismatchException;
import com.atlassian.jwt.exception.JwtVerificationException;
import com.atlassian.jwt.reader.JwtClaimVerifier;
import com.atlassian.jwt.reader.JwtReader;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import net.minidev.json.JSONObject;

class NimbusJwtReader implements JwtReader {

	private final String sharedSecret;
	private final long leewayMillis;

	NimbusJwtReader(String sharedSecret, int leewaySeconds) {
		this.sharedSecret = sharedSecret;
		this.leewayMillis = leewaySeconds * 1000L;
	}

	@Override
	public Jwt read(String jwt, Map<String, ? extends JwtClaimVerifier> requiredClaims)
			throws JwtParseException, JwtVerificationException {
		JWSObject jwsObject = parse(jwt);
		if (!JWSAlgorithm.HS256.equals(jwsObject.getHeader().getAlgorithm())) {
			throw new JwsUnsupportedAlgorithmException("unsupported algorithm: " + jwsObject.getHeader().getAlgorithm());
		}
		try {
			if (!jwsObject.verify(new MACVerifier(sharedSecret))) {
				throw new JwtSignatureMismatchException("JWT signature does not match");
			}
		} catch (JOSEException e) {
			throw new JwtSignatureMismatchException("JWT signature cannot be checked: " + e.getMessage(), e);
		}

		final JWTClaimsSet claims = claims(jwsObject);
		long now = System.currentTimeMillis();
		Date exp = claims.getExpirationTime();
		// This stub requires only "exp"; the public reader rejects a token that lacks either "exp"
		// or "iat".
		if (exp == null) {
			throw new JwtInvalidClaimException("claim exp is missing");
		}
		if (now > exp.getTime() + leewayMillis) {
			throw new JwtExpiredException("JWT expired at " + exp);
		}
		Date nbf = claims.getNotBeforeTime();
		if (nbf != null && now < nbf.getTime() - leewayMillis) {
			throw new JwtInvalidClaimException("JWT not valid before " + nbf);
		}
		if (requiredClaims != null) {
			for (Map.Entry<String, ? extends JwtClaimVerifier> e : requiredClaims.entrySet()) {
				Object value = claims.getClaim(e.getKey());
				if (value == null) {
					throw new JwtInvalidClaimException("claim " + e.getKey() + " is missing");
				}
				e.getValue().verify(value);
			}
		}
		return new Jwt() {
			@Override
			public String getIssuer() {
				return claims.getIssuer();
			}
		};
	}

	static JWSObject parse(String jwt) throws JwtParseException {
		if (jwt == null) {
			throw new JwtParseException("no JWT");
		}
		try {
			return JWSObject.parse(jwt);
		} catch (ParseException e) {
			throw new JwtParseException("not a JWS: " + e.getMessage(), e);
		}
	}

	static JWTClaimsSet claims(JWSObject jwsObject) throws JwtParseException {
		JSONObject json = jwsObject.getPayload().toJSONObject();
		if (json == null) {
			throw new JwtParseException("JWT payload is not a JSON object");
		}
		try {
			return JWTClaimsSet.parse(json);
		} catch (ParseException e) {
			throw new JwtParseException("bad JWT claims: " + e.getMessage(), e);
		}
	}
}
