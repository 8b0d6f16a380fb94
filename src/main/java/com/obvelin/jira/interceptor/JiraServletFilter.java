/*
 * Filter for page servlets that authenticates from the Referer URL, whose query string carries the
 * signed parameters, not from the servlet request's own parameters. The default JwtAuthenicator
 * verifies the jwt query parameter and stores a JiraConnectionInfo holding the user id, the
 * token's issuer and the referer parameters. An expired token is still accepted for keep-alive
 * paths, or for ajax calls whose gantt-token header matches the token TokenManager gives for that
 * client and user. The OAuth variant instead checks the OAuth signature over the same referer
 * parameters.
 */
package com.obvelin.jira.interceptor;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.exception.JwtExpiredException;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.nimbusds.jwt.JWTClaimsSet;
import com.obvelin.jira.ondemand.JiraConnectionInfo;
import com.obvelin.jira.ondemand.WebAppConfig;
import com.obvelin.jira.ondemand.rest.PluginConstants;
import com.obvelin.jira.ondemand.rest.auth.JwtAuthenticationHandler;
import com.obvelin.jira.ondemand.rest.auth.OAuthUtil;
import com.obvelin.jira.ondemand.rest.auth.TokenManager;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.util.TraceLogUtil;

import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class JiraServletFilter extends AbstractFilter {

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

    class OAuthAuthenicator implements IAuthenicator {

        /**
         * Hides AbstractFilter.extractConnectionInfo. It fills the info from the parsed referer
         * query instead of the current request's parameters, and also records the user id.
         */
        private void extractConnectionInfo(Multimap<String, String> map, String referer, String clientKey, String userId) {
            JiraConnectionInfo c = new JiraConnectionInfo();
            c.setReferer(referer);
            c.setUserId(userId);
            c.setClientKey(clientKey);
            c.copyFromMap(map);
            GanttAppContext.getInstance().setJiraConnectionInfo(c);

        }

        @Override
        public boolean authenticate(HttpServletRequest httpRequest) {
            String referer = httpRequest.getHeader(PluginConstants.REFERER);
            if (referer != null) {
                try {
                    URI uri = new URI(referer);
                    // Collected into a multimap so repeated query names keep every value;
                    // getSingleValue then reads one name at a time.
                    List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
                    Multimap<String, String> multimap = ArrayListMultimap.create();
                    for (NameValuePair param : params) {
                        multimap.put(param.getName(), param.getValue());
                    }
                    String clientKey = JiraConnectionInfo.getSingleValue(multimap, PluginConstants.OAUTH_CONSUMER);
                    String userId = JiraConnectionInfo.getSingleValue(multimap, PluginConstants.USER_ID);
                    if (clientKey != null && userId != null) {

                        String path = httpRequest.getRequestURI();
                        // Keep-alive requests skip signature validation below but still need both
                        // a client key and a user id.
                        boolean keepAlive = path.endsWith(PluginConstants.PRO_KEEP_ALIVE) && path.endsWith(PluginConstants.PRO_KEEP_ALIVE_URL);
                        String publicKey = WebAppConfig.getInstance().getPublicKey(clientKey);
                        OAuthUtil oauth = new OAuthUtil(userId);
                        // remove query part
                        String url = referer.substring(0, referer.indexOf('?'));
                        if (!keepAlive) {
                            // Validates against the URL without its query, the flattened parameter
                            // entries and the client's registered public key. A failure throws,
                            // lands in the catch, and the method returns false.
                            oauth.validate(clientKey, url, multimap.entries(), publicKey);
                        }
                        extractConnectionInfo(multimap, referer, clientKey, userId);
                        return true;
                    }
                } catch (Exception e) {
                    TraceLogUtil.logException(e);
                    e.printStackTrace();
                }
            }
            // A missing referer, a missing client key or user id, or any exception ends here.
            return false;
        }

    }

    class JwtAuthenicator implements IAuthenicator {
        @Override
        public boolean authenticate(HttpServletRequest httpRequest) {

            String referer = httpRequest.getHeader(PluginConstants.REFERER);
            if (referer != null) {
                // Declared before the try so the JwtExpiredException handler can reuse the values
                // parsed before expiry was detected.
                String jwtString = null;
                String userId = null;
                Map<String, String[]> parametersMap = null;
                boolean keepAlive = false;
                try {
                    URI uri = new URI(referer);
                    parametersMap = JwtAuthenticationHandler.constructParameterMap(uri);
                    // For the first accessing, jwt field will be included
                    jwtString = JiraConnectionInfo.getSingleValue(parametersMap, "jwt");
                    userId = JiraConnectionInfo.getSingleValue(parametersMap, PluginConstants.USER_ID);
                    // Both the jwt and the user id must be present in the referer query; otherwise
                    // the request is rejected at once.
                    if (jwtString == null || userId == null) {
                        return false;
                    }

                    String path = httpRequest.getRequestURI();
                    keepAlive = path.endsWith(PluginConstants.PRO_KEEP_ALIVE) && path.endsWith(PluginConstants.PRO_KEEP_ALIVE_URL);

                    String clientKey = "";
                    String contextPath = "";
                    // The context path used for verification is the fixed Gantt path when the
                    // referer contains it; otherwise it is the "cp" query parameter.
                    if (referer.contains(PluginConstants.GANTT_CONTEXT_PATH)) {
                        contextPath = PluginConstants.GANTT_CONTEXT_PATH;
                    } else {
                        contextPath = JiraConnectionInfo.getSingleValue(parametersMap, "cp");
                    }
                    // Verifies the token against the referer URI and its parameters. Expiry
                    // surfaces as JwtExpiredException and is handled separately below.
                    Jwt jwt = JwtAuthenticationHandler.authenticateJwt(jwtString, uri, parametersMap, contextPath);
                    clientKey = jwt.getIssuer();

                    JiraConnectionInfo c = new JiraConnectionInfo();
                    c.setReferer(referer);
                    c.setUserId(userId);
                    c.setClientKey(clientKey);
                    c.copyFromMap(parametersMap);
                    GanttAppContext.getInstance().setJiraConnectionInfo(c);
                    return true;
                } catch (JwtExpiredException e) {
                    TraceLogUtil.logException(e);
                    // check whether it is an ajax request
                    boolean ajax = PluginConstants.XML_HTTP_REQUEST.equals(httpRequest.getHeader(PluginConstants.REQUESTED_WITH));
                    // check token
                    String token = httpRequest.getHeader("gantt-token");
                    // the signature is checked before the expiry: a page open longer than its JWT lives keeps its connection
                    if (keepAlive || ajax && token != null) {
                        // Reached for keep-alive paths, or for ajax calls that carry a gantt-token
                        // header; && binds before ||. The claims are re-read from the raw token
                        // only to get the issuer as the client key.
                        JWTClaimsSet jwtClaims = JwtAuthenticationHandler.getJwtClaims(jwtString);
                        String clientKey = jwtClaims.getIssuer();
                        // Keep-alive needs no token. Otherwise the header must match the token
                        // TokenManager keeps for this client key and user, which
                        // VelocityViewServletExt puts into page context as ganttToken.
                        if (keepAlive || TokenManager.getInstance().isTokenMatch(clientKey, userId, token)) {
                            JiraConnectionInfo c = new JiraConnectionInfo();
                            c.setReferer(referer);
                            c.setUserId(userId);
                            c.setClientKey(clientKey);
                            c.copyFromMap(parametersMap);
                            GanttAppContext.getInstance().setJiraConnectionInfo(c);
                            return true;
                        }
                    }

                    // An expired token is rejected when the path is not keep-alive and no matching
                    // ajax token was sent.
                    return false;
                } catch (Exception e) {
                    TraceLogUtil.logException(e);
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        }
    }

    @Override
    protected boolean handle(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        // Unless the field is set elsewhere, this is the JWT authenticator.
        return getAuthenicator().authenticate(httpRequest);
    }
}
