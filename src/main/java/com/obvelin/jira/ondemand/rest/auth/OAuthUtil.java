/*
 * Creates and checks OAuth 1.0 RSA-SHA1 signatures for REST calls. For outgoing calls,
 * getAuthorizationHeaderValue builds a consumer keyed by the plugin key and carrying the private
 * and public keys, adds the oauth_* parameters, and signs method and URL into an Authorization
 * header. Both keys are loaded on first use and cached in fields. For incoming calls, the validate
 * methods rebuild an OAuthMessage from the received parameters and check it against a public key
 * supplied by the caller.
 */
package com.obvelin.jira.ondemand.rest.auth;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.obvelin.jira.ondemand.rest.PluginConstants;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthServiceProvider;
import net.oauth.SimpleOAuthValidator;

public class OAuthUtil {
    private String publicKey;
    private String privateKey;
    private String userId;
    
    public OAuthUtil(String userId) {
    		this.userId = userId;
    }
    
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getAuthorizationHeaderValue(String method, String url,
			Map info) {
		// Any failure prints the stack trace and yields an empty string.
		try {
			OAuthConsumer localConsumer = loadLocalConsumer();
			Map<String, String> params = addOAuthParameters(localConsumer);
			OAuthMessage oauthMessage = new OAuthMessage(method, url, params.entrySet());
			oauthMessage.sign(new OAuthAccessor(localConsumer));
			return oauthMessage.getAuthorizationHeader(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	// load local OAuth information
	protected OAuthConsumer loadLocalConsumer() {
		// RSA-SHA1 signing reads its keys from the consumer properties set below, so no provider
		// URLs and no consumer secret are given.
		OAuthServiceProvider serviceProvider = new OAuthServiceProvider(null, null, null);
		OAuthConsumer localConsumer = new OAuthConsumer(null, // callback-url
				PluginConstants.PLUGIN_KEY, // consumerKey
				null, // consumer secret
				serviceProvider);
		localConsumer.setProperty("RSA-SHA1.PrivateKey", getPrivateKey());
		localConsumer.setProperty("RSA-SHA1.PublicKey", getPublicKey());
		return localConsumer;
	}
	
	protected String getPublicKey() {
		// The key is cached after the first load; a failed load caches the empty string, so it is
		// not retried.
		if (publicKey == null) {
			  publicKey = loadFile(PluginConstants.JIRA_PUB);
		}
		return publicKey;
	}
	
	/**
	 * Reads a classpath resource as UTF-8 text, sizing the buffer by the stream's available()
	 * count; an IOException is printed and gives an empty string.
	 */
	public String loadFile(String pubKeyFile) {
		try {
			InputStream stream = getClass().getResourceAsStream(pubKeyFile);
			DataInputStream dis = new DataInputStream(stream);
			byte[] keyBytes = new byte[stream.available()];
			dis.readFully(keyBytes);
			dis.close();
			return new String(keyBytes, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	// the private key is not packaged: it is read from the file named by the setting oauth.privateKeyFile
	protected String getPrivateKey() {
		if (privateKey == null) {
			// When the property is unset, PluginConstants.JIRA_PEM is used as the file path.
			String privKeyFile = System.getProperty("oauth.privateKeyFile", PluginConstants.JIRA_PEM);

			try {
				privateKey = new String(Files.readAllBytes(Paths.get(privKeyFile)), "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
				// A read failure caches an empty key, so this instance does not try the file
				// again.
				privateKey = "";
			}
			privateKey = privateKey.trim();
		}
		return privateKey;
	}
	
	/**
	 * Builds the protocol parameters that are signed along with method and URL; the consumer key
	 * is stored under PluginConstants.OAUTH_CONSUMER.
	 */
	public Map<String, String> addOAuthParameters(OAuthConsumer local) {
		HashMap<String, String> params = Maps.newHashMap();
		params.put("oauth_signature_method", "RSA-SHA1");
		params.put("oauth_version", "1.0");
		params.put(PluginConstants.OAUTH_CONSUMER, local.consumerKey);
		params.put("oauth_nonce", getNonce());
		params.put("oauth_timestamp", getTimestamp());
		return params;
	 }
	
	/**
	 * The nonce is the current System.nanoTime() value in decimal, and the timestamp below is
	 * whole seconds since the epoch.
	 */
	private String getNonce() {
		return new StringBuilder(String.valueOf(System.nanoTime())).toString();
	}

	private String getTimestamp() {
		return new StringBuilder(String.valueOf(System.currentTimeMillis() / 1000L)).toString();
	}
	/**
	 * Flattens the request parameters into one (name, value) entry per value, so a name sent twice
	 * yields two entries.
	 */
	public static Collection<? extends Map.Entry> getParameters(HttpServletRequest request){
        ArrayListMultimap multimap = ArrayListMultimap.create();
        Enumeration names = request.getParameterNames();
        while ( names.hasMoreElements() ) {
            String name = (String)names.nextElement();
            for (String v : request.getParameterValues( name ) ) {
                multimap.put(name, v);
            }
        }
        return multimap.entries();
    }
	
	/**
	 * Validates an incoming signed request and returns the consumer key it names. getRequestURL()
	 * excludes the query string, so query parameters enter the check only through getParameters; a
	 * failed check throws.
	 */
	public static String validate(HttpServletRequest request, String publicKey) throws OAuthException, IOException, URISyntaxException{
        String consumerKey = request.getParameter( PluginConstants.OAUTH_CONSUMER );
        String method = request.getMethod();
        String url = request.getRequestURL().toString();
        OAuthMessage message = new OAuthMessage( method, url, getParameters( request ) );
        OAuthConsumer host = new OAuthConsumer(null,
        		consumerKey, null, null);
        host.setProperty( "RSA-SHA1.PublicKey", publicKey );
        message.validateMessage( new OAuthAccessor( host ),
                new SimpleOAuthValidator() );
        return consumerKey;
    }
	
	/**
	 * Runs the same check for a GET request whose URL and parameters were captured separately.
	 */
	public void validate(String consumerKey, String url, Collection<? extends Map.Entry> params, String publicKey) throws OAuthException, IOException, URISyntaxException{
        OAuthMessage message = new OAuthMessage( "GET", url, params );
        OAuthConsumer host = new OAuthConsumer(null,
        		consumerKey, null, null);
        host.setProperty( "RSA-SHA1.PublicKey", publicKey );
        message.validateMessage( new OAuthAccessor( host ),
                new SimpleOAuthValidator() );
    }
}
