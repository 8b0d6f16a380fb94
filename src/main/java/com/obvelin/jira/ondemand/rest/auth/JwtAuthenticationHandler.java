/*
 * Signs outgoing REST calls with an HS256 JWT and verifies JWTs on incoming servlet requests, both
 * tied to the request through a query-string hash (qsh) claim. For outgoing calls, configure
 * appends the user id parameter and then wraps the request in CanonicalHttpRequestAdapter, so the
 * qsh covers the final method, context-relative path and decoded query parameters before the token
 * is signed with the client's shared secret from WebAppConfig. For incoming calls, authenticateJwt
 * builds a reader that checks issuers and looks up secrets through JwtSharedSecretAdpater, then
 * verifies the token against a canonical form of the request. constructParameterMap turns a raw
 * query into the parameter map the hash is computed over, and the adapter uses it for that. The
 * remaining static helpers build or inspect tokens directly from explicit values.
 */
package com.obvelin.jira.ondemand.rest.auth;

import com.atlassian.httpclient.api.Request;
import com.atlassian.jira.rest.client.api.AuthenticationHandler;
import com.atlassian.jwt.CanonicalHttpRequest;
import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.SigningAlgorithm;
import com.atlassian.jwt.core.HttpRequestCanonicalizer;
import com.atlassian.jwt.core.JwtUtil;
import com.atlassian.jwt.core.TimeUtil;
import com.atlassian.jwt.core.reader.JwtClaimVerifiersBuilder;
import com.atlassian.jwt.core.reader.JwtIssuerSharedSecretService;
import com.atlassian.jwt.core.reader.JwtIssuerValidator;
import com.atlassian.jwt.core.writer.JsonSmartJwtJsonBuilder;
import com.atlassian.jwt.core.writer.JwtClaimsBuilder;
import com.atlassian.jwt.core.writer.NimbusJwtWriterFactory;
import com.atlassian.jwt.exception.JwsUnsupportedAlgorithmException;
import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtSigningException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;
import com.atlassian.jwt.exception.JwtVerificationException;
import com.atlassian.jwt.httpclient.CanonicalHttpServletRequest;
import com.atlassian.jwt.reader.JwtReader;
import com.atlassian.jwt.reader.JwtReaderFactory;
import com.atlassian.jwt.writer.JwtJsonBuilder;
import com.atlassian.jwt.writer.JwtWriter;
import com.atlassian.jwt.writer.JwtWriterFactory;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jwt.JWTClaimsSet;
import com.obvelin.jira.ondemand.JiraConnectionInfo;
import com.obvelin.jira.ondemand.WebAppConfig;
import com.obvelin.jira.ondemand.rest.PluginConstants;
import com.obvelin.jira.ondemand.rest.auth.jwt.NimbusJwtReaderFactoryExt;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.util.DebugUtil;
import com.obvelin.jira.util.StringUtil;
import com.obvelin.jira.util.TraceLogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import net.minidev.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeaderValueParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;

public class JwtAuthenticationHandler implements AuthenticationHandler {

	// clock skew allowed past an incoming JWT's exp (and before its nbf)
	private static final int ACCEPT_TIMEOUT_SECONDS = 30;

	/**
	 * Changes the request in place: its URI may gain the user id parameter, and it gets an
	 * Authorization header of the form "JWT <token>". On any failure the stack trace is printed
	 * and the request goes out without that header.
	 */
	@Override
	public void configure(Request request) {

		JiraConnectionInfo con = GanttAppContext.getInstance()
				.getJiraConnectionInfo();
		String url = request.getUri().toString();
		// This is a plain substring test over the whole URL, so the parameter is not appended if
		// its name appears anywhere, in the path or inside another value.
		if (!url.contains(PluginConstants.USER_ID)) {
			String userId = StringUtil.encodeURL(con.getUserId());
			url = addUrlParameter(url, PluginConstants.USER_ID, userId);
			request.setUri(URI.create(url));
		}

		String issuer = PluginConstants.PLUGIN_KEY;

		// The secret is looked up by the connection's client key, while the token's issuer is the
		// plugin key.
		String sharedSecret = WebAppConfig.getInstance().getSharedSecret(
				con.getClientKey());

		JwtWriterFactory jwtWriterFactory = new NimbusJwtWriterFactory();
		// Claims: iss is the plugin key, sub is the user id, iat is now, and exp is 3000 seconds
		// later, all in seconds from TimeUtil.
		try {

			// MAC signing
			JwtWriter jwtWriter = jwtWriterFactory.macSigningWriter(
					SigningAlgorithm.HS256,
					sharedSecret);
			// create the JWT
			JwtJsonBuilder jsonBuilder = new JsonSmartJwtJsonBuilder()
					.issuer(issuer)
					.subject(con.getUserId())
					.issuedAt(TimeUtil.currentTimeSeconds())
					.expirationTime(TimeUtil.currentTimePlusNSeconds(3000));

			// The adapter reads the request's URI when the claims are built, so the user id
			// parameter must already be on the URI above. If it were added after signing, the qsh
			// would not match the request actually sent.
			CanonicalHttpRequestAdapter adapter = new CanonicalHttpRequestAdapter(
					request, con.getContextPath());

			// Adds the qsh claim, a hash over the adapter's method, relative path and parameter
			// map.
			JwtClaimsBuilder.appendHttpRequestClaims(jsonBuilder, adapter);
			String jwt = jwtWriter.jsonToJwt(jsonBuilder.build());
			TraceLogUtil.logRestApiCall(url, jwt);

			// The header value is the literal prefix "JWT " followed by the compact token.
			request.setHeader(PluginConstants.AUTHORIZATION_HEADER, new StringBuilder().append("JWT ").append(jwt).toString());
		} catch (JwtSigningException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fixed-value request description used by buildJwt; the parameter map is returned exactly as
	 * it was passed in.
	 */
	static class SimpleCanonicalHttpRequest implements CanonicalHttpRequest {
		private String method;
		private String relativePath;
		private Map<String, String[]> parameterMap;

		public SimpleCanonicalHttpRequest(String method,
				String relativePath,
				Map<String, String[]> parameterMap) {
			this.method = method;
			this.relativePath = relativePath;
			this.parameterMap = parameterMap;
		}
		
		// params are given as name/value pairs
		public SimpleCanonicalHttpRequest(String method,
				String relativePath,
				String... params) {
			this.method = method;
			this.relativePath = relativePath;
			parameterMap = new HashMap<String, String[]>();
			// params must hold an even number of entries, in the order name, value, name, value;
			// with an odd count, params[i+1] runs past the end and throws. A repeated name keeps
			// only its last value, e.g. ("a","1","a","2") gives a -> ["2"].
			if (params!=null  && params.length>0) {
				for (int i=0; i<params.length; i+=2) {
					parameterMap.put(params[i], new String[] {params[i+1]});
				}
			}
		}

		@Override
		public String getMethod() {
			return method;
		}

		@Override
		public String getRelativePath() {
			return relativePath;
		}

		@Override
		public Map<String, String[]> getParameterMap() {
			return parameterMap;
		}
	}

	/**
	 * Builds a signed HS256 token from explicit values instead of a live request. iat and exp are
	 * used as given, in the same units configure gets from TimeUtil, and the qsh is computed from
	 * method, path and name/value pairs. If anything fails, the stack trace is printed and an
	 * empty string is returned.
	 */
	public static String buildJwt(String issuer,
			String sharedSecret,
			String userId,
			long issuedAt,
			long expire, 
			String method,
			String path,
			String...params) {
		JwtWriterFactory jwtWriterFactory = new NimbusJwtWriterFactory();
		try {
			// MAC signing
			JwtWriter jwtWriter = jwtWriterFactory.macSigningWriter(
					SigningAlgorithm.HS256,
					sharedSecret);
			// create the JWT
			JwtJsonBuilder jsonBuilder = new JsonSmartJwtJsonBuilder()
					.issuer(issuer)
					.subject(userId)
					.issuedAt(issuedAt)
					.expirationTime(expire);
			
			CanonicalHttpRequest request = new SimpleCanonicalHttpRequest(method, path, params);
			// The canonical string is hashed with SHA-256 and stored as the qsh claim, which is
			// the same claim appendHttpRequestClaims adds in configure.
			String canonicalRequest = HttpRequestCanonicalizer.canonicalize(request);
			String hash = JwtUtil.computeSha256Hash(canonicalRequest);
			jsonBuilder.queryHash(hash);
			
			return jwtWriter.jsonToJwt(jsonBuilder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Prints the request's headers and parameters, then hands the token and a canonical view of
	 * the request to the overload below; it verifies nothing.
	 */
	public static void debugJwt(HttpServletRequest httpRequest) throws JwtParseException {
		String jwtString = JwtUtil.extractJwt(httpRequest);
    		DebugUtil.printHeader(httpRequest);
    		DebugUtil.printParameters(httpRequest);
    		
    		CanonicalHttpRequest canonicalHttpRequest = new CanonicalHttpServletRequest(httpRequest);
    		debugJwt(jwtString, canonicalHttpRequest);
	}
	
	/**
	 * Parses the token without checking its signature. It logs the claims, whether a shared secret
	 * exists for the issuer (masked), the canonical request string, and the token's qsh next to
	 * the recomputed one. If the two hashes differ, the signer saw a different method, path or
	 * parameter set. Every exception inside is printed and swallowed.
	 */
	public static void debugJwt(String jwtString, CanonicalHttpRequest canonicalHttpRequest) throws JwtParseException  {
		try {

			JWSObject jwsObject = JWSObject.parse(jwtString);  
	        JSONObject jsonPayload = jwsObject.getPayload().toJSONObject();  
	        JWTClaimsSet claims = JWTClaimsSet.parse(jsonPayload);;
	        
			DebugUtil.log(claims.toString());
			String sharedSecret = WebAppConfig.getInstance().getSharedSecret(claims.getIssuer());
			DebugUtil.log("share secret: " + (sharedSecret == null ? "null" : "***"));
			
			String requestQsh = (String)claims.getCustomClaim("qsh");

			String canonicalRequest = HttpRequestCanonicalizer.canonicalize(canonicalHttpRequest);
			String hash = HttpRequestCanonicalizer.computeCanonicalRequestHash(canonicalHttpRequest);
			DebugUtil.log(canonicalRequest);
			DebugUtil.log("req_qsh:[" + requestQsh + "], calc_qsh:[" + hash + "]");
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Decodes the claims without verifying the signature; a token that cannot be parsed yields an
	 * empty JWTClaimsSet instead of null or an exception.
	 */
	public static JWTClaimsSet getJwtClaims(String jwt) {
		try {
			JWSObject jwsObject = JWSObject.parse(jwt);
	        JSONObject jsonPayload = jwsObject.getPayload().toJSONObject();  
	        return JWTClaimsSet.parse(jsonPayload);
		} catch (Exception e) {
		}
        return new JWTClaimsSet();
	}
	
	/**
	 * Each call builds a new reader factory, passes the adapter both as issuer validator and as
	 * shared-secret source, and allows ACCEPT_TIMEOUT_SECONDS of clock skew.
	 */
	public static JwtReader getJwtReader(String jwtString) throws JwsUnsupportedAlgorithmException, JwtUnknownIssuerException, JwtParseException, JwtIssuerLacksSharedSecretException {
		JwtSharedSecretAdpater secret = new JwtSharedSecretAdpater();
        JwtReaderFactory readerFactory = new NimbusJwtReaderFactoryExt(secret, secret, ACCEPT_TIMEOUT_SECONDS);
	    return readerFactory.getReader(jwtString);
	}
	
	/**
	 * Verifies the token taken from the servlet request: the signature is checked with the
	 * issuer's shared secret, and the claims, including qsh, are checked against the request
	 * itself. Returns the verified Jwt; a failure surfaces as one of the declared exceptions.
	 */
	public static Jwt authenticateJwt(HttpServletRequest httpRequest) throws JwtUnknownIssuerException, JwtParseException, JwtIssuerLacksSharedSecretException, UnsupportedEncodingException, NoSuchAlgorithmException, JwtVerificationException {
		String jwtString = JwtUtil.extractJwt(httpRequest);
		JwtReader reader = getJwtReader(jwtString);
		CanonicalHttpRequest canonicalHttpRequest = new CanonicalHttpServletRequest(httpRequest);
	    return reader.read(jwtString, JwtClaimVerifiersBuilder.build(canonicalHttpRequest));
	}
	
	
	/**
	 * For a token and request parts captured separately: the qsh is checked against a GET request
	 * rebuilt from the URI path and the given map, so a token signed for another method does not
	 * match.
	 */
	public static Jwt authenticateJwt(String jwtString, URI uri, Map<String, String[]> map, String contextPath) throws JwtUnknownIssuerException, JwtParseException, JwtIssuerLacksSharedSecretException, UnsupportedEncodingException, NoSuchAlgorithmException, JwtVerificationException {
		JwtReader reader = getJwtReader(jwtString);
		CanonicalHttpRequest canonicalHttpRequest = createHttpRequest(uri, map, contextPath);
	    return reader.read(jwtString, JwtClaimVerifiersBuilder.build(canonicalHttpRequest));
	}
	
	/**
	 * Always reports the method as GET and returns the map as given.
	 */
	public static CanonicalHttpRequest createHttpRequest(final URI uri, final Map<String, String[]> map, final String contextPath) {
		return new CanonicalHttpRequest() {
			@Override
			public String getMethod() {
				return "GET";
			}
			@Override
			public Map<String, String[]> getParameterMap() {
				return map;
			}
			@Override
			public String getRelativePath() {
				// Drops everything up to and including the first occurrence of contextPath, e.g.
				// "/app/rest/x" with "/app" gives "/rest/x"; if it does not occur, the whole path
				// is kept.
				String path = uri.getPath();
				int pos = path.indexOf(contextPath);
				if (pos > -1) {
					path = path.substring(pos+contextPath.length());
				}
				return path;
			}
		};
	}
	
	/**
	 * Looks up shared secrets by issuer through WebAppConfig; an issuer is valid exactly when a
	 * non-null secret is found for it.
	 */
	public static class JwtSharedSecretAdpater implements JwtIssuerValidator,
			JwtIssuerSharedSecretService {

		@Override
		public String getSharedSecret(String issuer)
				throws JwtIssuerLacksSharedSecretException,
				JwtUnknownIssuerException {
			// A missing secret is returned as null rather than as either declared exception.
			return WebAppConfig.getInstance().getSharedSecret(issuer);
		}

		@Override
		public boolean isValid(String issuer) {
			if (WebAppConfig.getInstance().getSharedSecret(issuer) != null) {
				return true;
			}
			return false;
		}
	}

    /**
     * Appends name=value after '?' when the URL has no query yet, otherwise after '&'. The value
     * is appended as is, so callers encode it first: ("/r?a=1","n","v") gives "/r?a=1&n=v".
     */
    private String addUrlParameter(String url, String name, String value) {
		if (url.contains("?")) {
			url = new StringBuilder(url).append("&").append(name).append("=")
					.append(value).toString();
		} else {
			url = new StringBuilder(url).append("?").append(name).append("=")
					.append(value).toString();
		}
		return url;
    }

	private static final char[] QUERY_DELIMITERS = {'&'};
	/**
	 * Turns the raw, still percent-encoded query into a map from name to values. It splits on '&'
	 * before decoding, so an encoded '&' or '=' inside a value stays part of that value. A URI
	 * without a query gives an empty map.
	 */
	public static Map<String, String[]> constructParameterMap(URI uri) throws UnsupportedEncodingException {
        final String query = uri.getRawQuery();

        if (query == null)
        {
            return Collections.emptyMap();
        }

        final Map<String, String[]> queryParams = new HashMap<String, String[]>();
        final CharArrayBuffer buffer = new CharArrayBuffer(query.length());

        buffer.append(query);

        final ParserCursor cursor = new ParserCursor(0, buffer.length());

        while (!cursor.atEnd())
        {
            // Each call consumes one segment up to the next '&' and moves the cursor past it.
            final NameValuePair nameValuePair = BasicHeaderValueParser.DEFAULT.parseNameValuePair(buffer, cursor, QUERY_DELIMITERS);

            // Segments with an empty name, such as the gap in "a=1&&b=2", are skipped.
            if (!StringUtils.isEmpty(nameValuePair.getName()))
            {
                // According to RFC3986, we should leave name and value in encoded form until reading the parameters on their own
                String decodedName = urlDecode(nameValuePair.getName());
                String decodedValue = urlDecode(nameValuePair.getValue());

                String[] oldValues = queryParams.get(decodedName);
                // A repeated name keeps every value in order by growing its array by one:
                // "a=1&a=2&b=x%20y" gives a -> ["1","2"] and b -> ["x y"].
                String[] newValues = (oldValues == null) ? new String[1] : Arrays.copyOf(oldValues, oldValues.length + 1);
                newValues[newValues.length - 1] = decodedValue;

                queryParams.put(decodedName, newValues);
            }
        }

        return queryParams;
    }
	
    private static String urlDecode(String content) throws UnsupportedEncodingException
    {
        // A segment without '=' has a null value, which stays null here; URLDecoder also turns '+'
        // into a space.
        return (content == null) ? null : URLDecoder.decode(content, "UTF-8");
    }
    
	// 根据Request的请求生成验证需要的Adapter
	static class CanonicalHttpRequestAdapter implements CanonicalHttpRequest {

		private final Request request;
		private String contextPath;
		private Map<String, String[]> parameterMap;

		/**
		 * contextPath is used to cut the servlet context prefix off the URI path.
		 */
		public CanonicalHttpRequestAdapter(Request request, String contextPath) {
			this.request = request;
			this.contextPath = contextPath;
		}

		@Nonnull
		@Override
		public String getMethod() {
			return request.getMethod().name();
		}

		@Override
		public String getRelativePath() {
			// The path is read from the request's current URI on every call and stripped the same
			// way as in createHttpRequest.
			String path = request.getUri().getPath();
			int pos = path.indexOf(contextPath);
			if (pos > -1) {
				path = path.substring(pos+contextPath.length());
			}
			return path;
		}

		@Nonnull
		@Override
		public Map<String, String[]> getParameterMap() {
			// The map is parsed once from the request's URI and cached, so a later URI change is
			// not reflected. If parsing throws, the error is printed and null is returned, and the
			// next call tries again.
			if (parameterMap == null) {
				try {
					String url = request.getUri().toString();
					URI uri = new URI(url);
					parameterMap = constructParameterMap(uri);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return parameterMap;
		}

	}
}
