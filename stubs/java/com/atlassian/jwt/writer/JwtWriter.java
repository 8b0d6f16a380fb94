// Stand-in for the Atlassian JWT library: signs a claims JSON into a compact JWT.
package com.atlassian.jwt.writer;

import com.atlassian.jwt.exception.JwtSigningException;

public interface JwtWriter {

	String jsonToJwt(String json) throws JwtSigningException;
}
