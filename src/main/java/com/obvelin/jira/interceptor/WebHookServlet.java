/*
 * Handles Jira lifecycle and issue webhooks sent by POST, taking the event name from the last
 * segment of the path info. Install and uninstall events add or remove, in WebAppConfig, a
 * JiraInstanceConfig built from the JSON body, and reply 500 if that fails. Issue-updated,
 * issue_deleted and worklog_updated events evict the issue by key and id from the
 * IssueCacheManager of the server named as the JWT issuer. Other events are only logged, and those
 * handlers reply 200. GET returns a static test page, and main runs a short Quartz demo.
 */
package com.obvelin.jira.interceptor;

import com.atlassian.jwt.core.JwtUtil;
import com.nimbusds.jwt.JWTClaimsSet;
import com.obvelin.jira.ondemand.JiraInstanceConfig;
import com.obvelin.jira.ondemand.WebAppConfig;
import com.obvelin.jira.ondemand.rest.IssueCacheManager;
import com.obvelin.jira.ondemand.rest.auth.JwtAuthenticationHandler;
import com.obvelin.jira.util.DebugUtil;
import com.obvelin.jira.util.QuartzUtil;
import com.obvelin.jira.util.TraceLogUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class WebHookServlet extends HttpServlet {

    @Override
    public void init(ServletConfig cfg) {
    }

    @Override
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        process(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // Sets the shared web root from this request, as the filters do.
        String webRootFolder = request.getRealPath("/");
        WebAppConfig.getInstance().setWebRootFolder(webRootFolder);
        String pathInfo = request.getPathInfo();
        // For example, path info "/hooks/issue-updated" gives "issue-updated". A request mapped
        // without path info throws a NullPointerException here.
        String eventIdentifier = pathInfo.substring(request.getPathInfo()
                .lastIndexOf('/') + 1);
        // The body is read once and reused by every branch, including the trace log.
        String body = getRequestBody(request);
        TraceLogUtil.logWebhookCallback(request, body);

        // Each name is matched case-insensitively but otherwise exactly. An unmatched name falls
        // through to 200 with no action.
        if (eventIdentifier.equalsIgnoreCase("remote_plugin_enabled")) {
            DebugUtil.printHeader(request);
        } else if (eventIdentifier.equalsIgnoreCase("installed")) {
            DebugUtil.printHeader(request);
            try {
                JSONObject o = JSONObject.fromObject(body);
                JiraInstanceConfig c = new JiraInstanceConfig(o);
                WebAppConfig.getInstance().addJiraInstanceConfig(c);
            } catch (Exception e) {
                TraceLogUtil.logException("install error", e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
        } else if (eventIdentifier.equalsIgnoreCase("uninstalled")) {
            try {
                JSONObject o = JSONObject.fromObject(body);
                JiraInstanceConfig c = new JiraInstanceConfig(o);
                WebAppConfig.getInstance().removeJiraInstanceConfig(c);
            } catch (Exception e) {
                TraceLogUtil.logException("uninstall error", e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
        } else if (eventIdentifier.equalsIgnoreCase("issue-created")) {
            // do nothing for creation
        } else if (eventIdentifier.equalsIgnoreCase("issue-updated")) {
            // remove from cache
            updateIssue(body, request);
        } else if (eventIdentifier.equalsIgnoreCase("issue_deleted")) {
            // remove from cache
            updateIssue(body, request);
        } else if (eventIdentifier.equalsIgnoreCase("worklog_updated")) {
            // remove from cache
            updateIssue(body, request);
        }
        response.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Takes the issuer claim from the request's JWT as parsed by getJwtClaims; this servlet does
     * no signature check.
     */
    private String getServerId(HttpServletRequest httpRequest) {
        String jwtString = JwtUtil.extractJwt(httpRequest);
        JWTClaimsSet jwtClaims = JwtAuthenticationHandler.getJwtClaims(jwtString);
        return jwtClaims.getIssuer();
    }

    /**
     * Evicts both the issue key and the issue id from that server's cache. A missing server id, an
     * unknown server, or a body without an "issue" object leaves the cache unchanged, and any
     * exception is only printed.
     */
    private void updateIssue(String body, HttpServletRequest httpRequest) {
        try {
            String serverId = getServerId(httpRequest);
            if (serverId == null) {
                return;
            }
            IssueCacheManager cacheManager = IssueCacheManager
                    .getInstance(serverId);
            if (cacheManager == null) {
                return;
            }
            JSONObject o = JSONObject.fromObject(body);
            if (o.containsKey("issue")) {
                JSONObject issue = o.getJSONObject("issue");
                String key = issue.optString("key");
                String id = issue.optString("id");
                cacheManager.removeCachedObject(key);
                cacheManager.removeCachedObject(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends 1024-char chunks until the reader returns -1; an empty body yields "".
     */
    private String getRequestBody(HttpServletRequest request) throws IOException {
        StringBuilder body = new StringBuilder();
        char[] buffer = new char[1024];
        int len = 0;
        while ((len = request.getReader().read(buffer)) > -1) {
            body.append(buffer, 0, len);
        }
        return body.toString();
    }

    /**
     * Writes a fixed HTML page that includes the serving thread's name; GET requests use it.
     */
    private void process(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();
        String title = "Webapp Demo";
        out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
        out.println("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
        out.println("<head>");
        out.println("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" />");
        out.println("<title>" + title + "</title>");
        out.println("<body>");
        out.println("<h1>Hello World! "
                + Thread.currentThread().getName()
                + "</h1>");
        out.println("</body>");
        out.println("</html>");
    }

    /**
     * Standalone Quartz demo. It schedules QuartzUtil.HelloJob to fire at once and then every 2
     * seconds. After 10 seconds, about six firings, it shuts the scheduler down.
     */
    public static void main(String[] args) {
        try {
            // First we must get a reference to a scheduler
            Scheduler sched = StdSchedulerFactory.getDefaultScheduler();

            JobKey jobKeyA = new JobKey("jobA", "group1");
            JobDetail jobA = JobBuilder.newJob(QuartzUtil.HelloJob.class)
                    .withIdentity(jobKeyA).build();

            Trigger trigger1 = TriggerBuilder
                    .newTrigger()
                    .withIdentity("trigger1", "group1")
                    .startNow()
                    .withSchedule(
                            SimpleScheduleBuilder.simpleSchedule()
                                    .withIntervalInSeconds(2).repeatForever())
                    .build();
            // The scheduler starts before the job is added, and startNow makes the first firing
            // happen as soon as scheduleJob registers it.
            sched.start();
            sched.scheduleJob(jobA, trigger1);

            Thread.sleep(10000);

            sched.shutdown();

        } catch (Exception se) {
            se.printStackTrace();
        }
    }

}
