// Stand-in for the Atlassian JWT library: claims JSON built with json-smart.
package com.atlassian.jwt.core.writer;

import com.atlassian.jwt.writer.JwtJsonBuilder;

import net.minidev.json.JSONObject;

/**
 * Only five claims; the Atlassian builder also offers aud, nbf, jti and custom ones.
 */
public class JsonSmartJwtJsonBuilder implements JwtJsonBuilder {

	private final JSONObject json = new JSONObject();

	public JsonSmartJwtJsonBuilder() {
	}

	@Override
	public JwtJsonBuilder issuer(String iss) {
		json.put("iss", iss);
		return this;
	}

	@Override
	public JwtJsonBuilder subject(String sub) {
		json.put("sub", sub);
		return this;
	}

	@Override
	public JwtJsonBuilder issuedAt(long iat) {
		json.put("iat", iat);
		return this;
	}

	@Override
	public JwtJsonBuilder expirationTime(long exp) {
		json.put("exp", exp);
		return this;
	}

	@Override
	public JwtJsonBuilder queryHash(String qsh) {
		json.put("qsh", qsh);
		return this;
	}

	@Override
	public String build() {
		return json.toJSONString();
	}
}
