/*
 * Velocity view servlet that fills each template context. It first copies variables a preceding
 * action stored under a request attribute, then adds the add-on timestamp, the production flag,
 * the Jira server URL, a gantt token, the base URL, a resource-manager object and the i18n bean.
 * Connection info comes from GanttAppContext as set by the filters; without it, the server URL and
 * the token are empty strings. Failures while adding these values are printed, and the context is
 * returned with whatever had already been put.
 */
package com.obvelin.jira.interceptor;

import com.obvelin.jira.ondemand.JiraConnectionInfo;
import com.obvelin.jira.ondemand.RuntimeConfig;
import com.obvelin.jira.ondemand.rest.RestAdapterFactory;
import com.obvelin.jira.ondemand.rest.auth.TokenManager;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.util.JiraUtil;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.context.Context;
import org.apache.velocity.tools.view.VelocityViewServlet;

public class VelocityViewServletExt extends VelocityViewServlet {

    /**
     * Request attribute holding a Map from name to value that is copied as is into the context;
     * later puts with the same names overwrite those entries.
     */
    private static final String STRUTS_VELOCITY_VARIABLES = "struts_velocity_variables";

    private static final WebResourceManager webResourceManager = new WebResourceManager();

    @Override
    protected Context createContext(HttpServletRequest request,
            HttpServletResponse response) {
        Context c = super.createContext(request, response);
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) request
                .getAttribute(STRUTS_VELOCITY_VARIABLES);
        if (map != null) {
            Set<String> keys = map.keySet();
            for (String k : keys) {
                c.put(k, map.get(k));
            }
        }
        try {
            JiraConnectionInfo info = GanttAppContext.getInstance()
                    .getJiraConnectionInfo();
            c.put("timestamp", GanttConstants.ADD_ON_TIMESTAMP);
            c.put("isProd", RuntimeConfig.isProd);
            if (info != null) {
                c.put("jiraServerUrl", info.getJiraServerUrl());
                // Generated for the current client key and user; JiraServletFilter accepts expired
                // JWTs on ajax calls whose gantt-token header matches it.
                c.put("ganttToken",
                        TokenManager.getInstance().generateToken(
                                info.getClientKey(), info.getUserId()));
            } else {
                c.put("jiraServerUrl", "");
                c.put("ganttToken", "");
            }
            String contextPath = request.getContextPath();
            String baseurl = request.getRequestURL().toString();
            // Strips the request URI off the full URL to keep scheme, host and port, then appends
            // the context path. For example, a URL ending in /app/v.vm, with URI /app/v.vm and
            // context /app, becomes scheme, host and port plus /app.
            if (contextPath != null) {
                baseurl = baseurl.substring(0,
                        baseurl.length() - request.getRequestURI().length()) + contextPath;
            }
            // In production, the computed base URL is replaced by a fixed one.
            if (RuntimeConfig.isProd) {
                baseurl = "https://www.addon-host.example/ganttconnect";
            }
            c.put("baseurl", baseurl);
            c.put("webResourceManager", webResourceManager);
            c.put("i18n", RestAdapterFactory.getInstance().getI18nBean());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return c;
    }

    /**
     * Exposed to templates as webResourceManager; both methods return an empty string for any id,
     * so template calls on it render nothing.
     */
    public static class WebResourceManager {
        public String requireResource(String id) {
            return "";
        }

        public String getStaticResourcePrefix(String id) {
            return "";
        }
    }

    public static class I18n {
        public String getText(String key) {
            // Looks the key up through JiraUtil.getI18NText.
            return JiraUtil.getI18NText(key);
        }
    }

}
