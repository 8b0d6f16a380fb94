/*
 * Servlet filter base that authenticates each request, then either passes it down the chain or
 * answers with a redirect script, and clears shared context afterwards. doFilter logs the request
 * and calls the subclass's handle. It then requires checkLicense, which reads the
 * JiraConnectionInfo that handle stores in GanttAppContext through extractConnectionInfo. If
 * handle or checkLicense fails, handleBlockingRequest writes a script that sends the top window to
 * update.html. The finally block clears RestAdapterFactory and GanttAppContext so values set for
 * one request are not seen by a later one.
 */
package com.obvelin.jira.interceptor;

import com.atlassian.jwt.Jwt;
import com.obvelin.jira.ondemand.JiraConnectionInfo;
import com.obvelin.jira.ondemand.WebAppConfig;
import com.obvelin.jira.ondemand.rest.PluginConstants;
import com.obvelin.jira.ondemand.rest.RestAdapterFactory;
import com.obvelin.jira.ondemand.rest.auth.JwtAuthenticationHandler;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.util.DebugUtil;
import com.obvelin.jira.util.TraceLogUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractFilter implements Filter {

    private FilterConfig filterConfig = null;

    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        // initialize webroot at start-up: after a restart a servlet call may come before any page
        WebAppConfig.getInstance().setWebRootFolder(filterConfig.getServletContext().getRealPath("/"));
    }

    public void destroy() {
    }

    /**
     * Any Throwable from handle, the license check, the chain or the blocking response is wrapped
     * in a ServletException. The cleanup in finally runs on every path, including those failures.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        try {
            TraceLogUtil.logIncomingRequest(httpRequest);
            boolean isValid = handle(httpRequest, httpResponse);
            // Short-circuit: checkLicense runs only when handle returned true.
            if (isValid && checkLicense()) {
                filterChain.doFilter(request, response);
            } else {
                handleBlockingRequest(httpRequest, httpResponse);
            }

        } catch (Throwable t) {
            throw new ServletException(t);
        } finally {
            // remove instances, important !!!
            // since client thread is reused.
            RestAdapterFactory.getInstance().clear();
            GanttAppContext.getInstance().clear();
        }
    }

    /**
     * Verifies the JWT carried by the request itself and stores connection info under its issuer
     * as the client key. Any failure is logged and reported as false rather than thrown.
     */
    protected boolean skipJwtValidation(HttpServletRequest httpRequest) {
        try {
            Jwt jwt = JwtAuthenticationHandler.authenticateJwt(httpRequest);
            extractConnectionInfo(httpRequest, jwt.getIssuer());
            return true;
        } catch (Exception e) {
            TraceLogUtil.logException(e);
            return false;
        }
    }

    /**
     * Combines the Referer header, the client key and the current request's parameters, then
     * publishes the result in GanttAppContext, replacing any info already set there. checkLicense
     * and later code read it back from there.
     */
    protected void extractConnectionInfo(HttpServletRequest httpRequest, String clientKey) {
        JiraConnectionInfo c = new JiraConnectionInfo();
        c.setReferer(httpRequest.getHeader(PluginConstants.REFERER));
        c.setClientKey(clientKey);
        c.copyFromRequestParams(httpRequest);
        GanttAppContext.getInstance().setJiraConnectionInfo(c);
    }

    /**
     * Passes whenever connection info was set during handle, and the license value is only logged.
     * It returns false when handle stored nothing, for example when authentication skipped
     * extractConnectionInfo.
     */
    protected boolean checkLicense() {
        JiraConnectionInfo info = GanttAppContext.getInstance().getJiraConnectionInfo();
        if (info != null) {
            DebugUtil.log("TODO check license: " + info.getLicense());
            return true;
        }
        return false;
    }

    /**
     * Implementations authenticate here and must set connection info in GanttAppContext on
     * success, or checkLicense blocks the request even when this returns true.
     */
    protected abstract boolean handle(HttpServletRequest httpRequest, HttpServletResponse httpResponse);

    protected void handleBlockingRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws UnsupportedEncodingException, IOException {
        // update.html
        httpRequest.setCharacterEncoding("UTF-8");
        PrintWriter out = httpResponse.getWriter();
        // Navigates the frame two levels above the current one to update.html, relative to that
        // frame's current location.
        out.write("<script>" + "window.parent.parent.location.href='../update.html'</script>");
    }
}
