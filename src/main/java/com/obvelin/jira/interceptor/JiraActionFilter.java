/*
 * Filter for action requests that refreshes the shared web root path, then authenticates. URIs for
 * the display conditions go through the base class's JWT check on the request itself. All other
 * URIs go to an authenticator that is created lazily, by default a JWT check that stores
 * connection info keyed by the token's issuer. A false result makes AbstractFilter block the
 * request.
 */
package com.obvelin.jira.interceptor;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.exception.JwtVerificationException;
import com.obvelin.jira.ondemand.WebAppConfig;
import com.obvelin.jira.ondemand.rest.PluginConstants;
import com.obvelin.jira.ondemand.rest.auth.JwtAuthenticationHandler;
import com.obvelin.jira.ondemand.rest.auth.OAuthUtil;
import com.obvelin.jira.util.DebugUtil;
import com.obvelin.jira.util.TraceLogUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JiraActionFilter extends AbstractFilter {

    /**
     * Package-private and null until getAuthenicator installs a JwtAuthenicator on first use; a
     * value assigned beforehand is kept.
     */
    IAuthenicator authenicator;

    private IAuthenicator getAuthenicator() {
        if (authenicator == null) {
            authenicator = new JwtAuthenicator();
        }
        return authenicator;
    }

    /**
     * Validates an OAuth-signed request against the public key registered in WebAppConfig for the
     * consumer named in the request. A request without a user id parameter returns true but stores
     * no connection info, so checkLicense then blocks it.
     */
    class OAuthAuthenicator implements IAuthenicator {
        @Override
        public boolean authenticate(HttpServletRequest httpRequest) {
            String userId = httpRequest.getParameter(PluginConstants.USER_ID);
            try {
                if (userId != null) {
                    String clientKey = httpRequest.getParameter(PluginConstants.OAUTH_CONSUMER);

                    new OAuthUtil(userId);
                    String publicKey = WebAppConfig.getInstance().getPublicKey(clientKey);

                    DebugUtil.log("clientkey " + clientKey + " publickey " + publicKey);

                    // A validation failure throws, which lands in the catch and yields false;
                    // extractConnectionInfo runs only after validation passes.
                    OAuthUtil.validate(httpRequest, publicKey);
                    extractConnectionInfo(httpRequest, clientKey);
                }
                return true;
            } catch (Exception e) {
                TraceLogUtil.logException(e);
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Has the same outcome as skipJwtValidation, but verification failures are only logged, while
     * other exceptions also print a stack trace.
     */
    class JwtAuthenicator implements IAuthenicator {
        @Override
        public boolean authenticate(HttpServletRequest httpRequest) {
            try {
                Jwt jwt = JwtAuthenticationHandler.authenticateJwt(httpRequest);
                String clientKey = jwt.getIssuer();
                extractConnectionInfo(httpRequest, clientKey);
            } catch (JwtVerificationException e) {
                TraceLogUtil.logException(e);
                return false;
            } catch (Exception e) {
                TraceLogUtil.logException(e);
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    @Override
    protected boolean handle(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        // initialize webroot
        String webRootFolder = httpRequest.getRealPath("/");
        WebAppConfig.getInstance().setWebRootFolder(webRootFolder);

        String uri = httpRequest.getRequestURI();
        // Matching is by substring, so any URI containing either path qualifies, whatever comes
        // before or after it.
        if (uri.contains("/action/displayCondition") || uri.contains("/action/displayProjectCondition")) {
            return skipJwtValidation(httpRequest);
        }
        return getAuthenicator().authenticate(httpRequest);
    }

    @Override
    public void destroy() {
        // Only logs; the base class destroy does nothing.
        DebugUtil.log("destroy filter ");
    }

}
