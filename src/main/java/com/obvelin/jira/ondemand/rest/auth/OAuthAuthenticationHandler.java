/*
 * Adds an OAuth 1.0 Authorization header to each outgoing REST request, leaving key loading and
 * RSA-SHA1 signing to the OAuthUtil passed in.
 */
package com.obvelin.jira.ondemand.rest.auth;

import com.atlassian.httpclient.api.Request;
import com.atlassian.jira.rest.client.api.AuthenticationHandler;
import com.obvelin.jira.ondemand.rest.PluginConstants;
import com.obvelin.jira.util.DebugUtil;
import com.obvelin.jira.util.StringUtil;

import java.net.URI;

public class OAuthAuthenticationHandler implements AuthenticationHandler{

    private OAuthUtil util;
    

    public OAuthAuthenticationHandler(OAuthUtil util) {
        this.util = util;
    }

    @Override
    public void configure(Request request) {
    		URI uri = request.getUri();
        String url = request.getUri().toString();
        // Appends the user id unless the parameter name already appears anywhere in the URL. This
        // must happen before signing, because the header is computed over the final URL.
        if (!url.contains(PluginConstants.USER_ID)) {
	        	String userId = StringUtil.encodeURL(util.getUserId());
	        if (url.contains("?")) {
	        		url = new StringBuilder(url).append("&").append(PluginConstants.USER_ID).append("=").append(userId).toString();
	        } else {
	        		url = new StringBuilder(url).append("?").append(PluginConstants.USER_ID).append("=").append(userId).toString();
	        }
	        uri = URI.create(url);
	        request.setUri(uri);
        }
        String method = request.getMethod().name();
        // If signing fails, OAuthUtil returns an empty string, and that is what gets set as the
        // header.
        String authorizationHeaderValue = util.getAuthorizationHeaderValue(method, url, null);
        DebugUtil.log(new StringBuilder().append("==== Authorization ====").append(url).append("  ").toString());
        request.setHeader(PluginConstants.AUTHORIZATION_HEADER, authorizationHeaderValue);
    }

}
