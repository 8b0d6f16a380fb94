package com.obvelin.jira.ondemand.rest.auth.jwt;

import com.atlassian.jwt.core.reader.JwtIssuerSharedSecretService;
import com.atlassian.jwt.core.reader.JwtIssuerValidator;
import com.atlassian.jwt.core.reader.NimbusJwtReaderFactory;

/**
 * Reader factory whose readers accept a JWT up to acceptTimeoutSeconds after its
 * "exp" (and before its "nbf"), instead of the library's fixed 30 seconds.
 */
public class NimbusJwtReaderFactoryExt extends NimbusJwtReaderFactory {

	public NimbusJwtReaderFactoryExt(JwtIssuerValidator issuerValidator,
			JwtIssuerSharedSecretService secretService,
			int acceptTimeoutSeconds) {
		super(issuerValidator, secretService, acceptTimeoutSeconds);
	}
}
