/*
 * Collects the parameters the Velocity template of the Gantt project tab needs. It initialises the
 * plugin, then adds the license state, the configuration flags and the translated texts. It
 * finishes with a JSON block of system data for client-side scripts, built from the module, the
 * current user's share contexts and the given project id.
 */
package com.obvelin.jira.plugins.service.impl;

import com.obvelin.jira.module.Module;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.util.JiraUtil;
import com.obvelin.jira.util.JsonUtil;
import com.obvelin.jira.util.SystemJson;

import java.util.Map;

import net.sf.json.JSONObject;

public class GanttProjectTabPanelImpl {
    /**
     * Prepare template parameters
     * 
     * @param module
     *            Module
     * @param projectId
     *            the default project id
     * @return Map
     */
    public static Map<String, Object> prepareTemplateParameters(Module module, Long projectId) {

        GanttAppContext appContext = GanttAppContext.getInstance();
        // The plugin is initialised before the configuration and preferences are read below, so
        // they are loaded when used.
        appContext.initPlugin();

        Map<String, Object> startingParams = JiraUtil.getDefaultVelocityParams();
        SystemJson systemJson = new SystemJson(module);
        GanttConfiguration configuration = appContext.getConfiguration();
        // Whether an empty daily schedule counts depends on whether the module is free.
        startingParams.put("dailyScheduleEmpty", configuration
                .isDailyScheduleEmpty(module.isFree()));
        startingParams.put("valid", systemJson.isValid());
        startingParams.put("activated", systemJson.isActivated());
        startingParams.put("maintainExpired", systemJson.isMaintainExpired());
        startingParams.put("remainDays", systemJson.getRemainDays());
        startingParams.put("freeUser", systemJson.isFreeUser());
        startingParams.put("jira6", JiraUtil.isJiraCompatible(6));
        // On JIRA 6 and later the bundle and the license text are escaped for JavaScript before
        // being put into the template; on older versions they are passed unchanged.
        if (JiraUtil.isJiraCompatible(6)) {
            startingParams.put("i18nBundle", JsonUtil.escapeJavaScript(JiraUtil.getI18NJson()));
        } else {
            startingParams.put("i18nBundle", JiraUtil.getI18NJson());
        }
        startingParams.put("i18nWarning", JiraUtil.getI18NText("gantt.warning"));
        if (JiraUtil.isJiraCompatible(6)) {
            startingParams.put("i18nLicenseNone", JsonUtil.escapeJavaScript(JiraUtil
                    .getI18NText("gantt.license.none")));
        } else {
            startingParams.put("i18nLicenseNone", JiraUtil.getI18NText("gantt.license.none"));
        }
        startingParams.put("i18nLicenseMissing", JiraUtil.getI18NText("gantt.licenseMissing"));
        startingParams.put("i18nDefContextLabel", JiraUtil.getI18NText("gantt.def.context.label"));
        startingParams.put("i18nInitFilterLabel", JiraUtil.getI18NText("gantt.init.filter.label"));
        startingParams.put("i18nCalendarDailyScheduleEmptyError", JiraUtil
                .getI18NText("gantt.calendar.dailySchedule.emptyError"));
        startingParams.put("i18nOnbeforeunloadMessage", JiraUtil
                .getI18NText("gantt.onbeforeunload.message"));
        startingParams.put("pluginId", GanttConstants.PLUGIN_ID);
        // other data
        JSONObject systemData = new JSONObject();
        // The system data is serialised to one string so the template can embed it directly as a
        // script value.
        systemData.put("cts", configuration.getCTS());
        systemData.put("currentUser", systemJson.getCurrentUser().getName());
        systemData.put("cacheEnabled", appContext.getPreference().isCacheEnabled());
        systemData.put("moduleId", module.getId());
        // The project id is passed as the module context data that the client starts from.
        systemData.put("moduleContextData", projectId);
        JSONObject context = new JSONObject();
        context.put("shareContexts", JsonUtil.getUserShareContexts(module, systemJson
                .getCurrentUser()));
        systemData.put("context", context);
        startingParams.put("systemData", systemData.toString());
        return startingParams;
    }
}
