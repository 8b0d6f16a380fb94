// Stand-in for the Atlassian JWT library: the JWS algorithms the stand-in signs with.
package com.atlassian.jwt;

public enum SigningAlgorithm {
	HS256
}
