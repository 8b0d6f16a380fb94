/*
 * Exposes the global Gantt configuration to the settings view as flags, field names, selectable
 * link types, and enabled or disabled project and user lists. The lists are serialized by hand
 * into JSON object strings. Every license-dependent configuration query is called with freeLicense
 * set to false. Two of the getters return the word disabled or an empty string rather than a
 * boolean.
 */
package com.obvelin.jira.actions;

import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.util.GHIntegrationUtil;
import com.obvelin.jira.util.JiraUtil;
import com.obvelin.jira.util.JsonUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeneralAction extends BaseAction {
    /**
     * Returned by the four list builders when their map is null or has no entries.
     */
    private static final String EMPTY_JSON_OBJECT = "{}";

    public boolean isGreenHopperEnabled() {
        return GHIntegrationUtil.isGreenHopperEnabled();
    }

    public boolean isGreenHopperIntegrated() {
        return getGanttConfiguration().isGreenHopperIntegrated();
    }

    /**
     * The license flag is fixed at false here and in every other freeLicense call in this class.
     */
    public boolean isAutoRefresh() {
        boolean freeLicense = false;
        return getGanttConfiguration().isAutoRefresh(freeLicense);
    }

    public String getRefreshInterval() {
        return getGanttConfiguration().getRefreshInterval();
    }

    public List<String> getCustomDateFields() {
        return GanttAppContext.getInstance().getGanttFieldManager()
                .getCustomDateFields();
    }

    public String getDateFormat() {
        return getGanttConfiguration().getDateFormat();
    }

    /**
     * Returns disabled when the license has expired or sub-tasks are switched off in the
     * configuration, and an empty string in every other case.
     */
    public String getJiraSubTasksState() {
        if (isExpire()) {
            return "disabled";
        } else {
            if (!getGanttConfiguration().isSubTasksEnabled()) {
                return "disabled";
            }
        }
        return "";
    }

    public boolean isRespectJIRARule() {
        return getGanttConfiguration().isRespectJIRARule();
    }

    public String getCustomStartField() {
        return trimNull(getGanttConfiguration().getCustomStartField());
    }

    public String getCustomEndField() {
        return trimNull(getGanttConfiguration().getCustomEndField());
    }

    /**
     * Removes the four dependency link types from the offered names; List.remove(Object) drops the
     * first match and does nothing when the name is absent.
     */
    public List<String> getCustomSubIssueLinks() {
        List<String> linkTypeNames = JiraUtil.getIssueLinkTypeNames();
        // dependency link types cannot serve as parent/child links
        linkTypeNames.remove(GanttConstants.SOYA_GANTT_FS_DEPENDENCY);
        linkTypeNames.remove(GanttConstants.SOYA_GANTT_FF_DEPENDENCY);
        linkTypeNames.remove(GanttConstants.SOYA_GANTT_SS_DEPENDENCY);
        linkTypeNames.remove(GanttConstants.SOYA_GANTT_SF_DEPENDENCY);
        return linkTypeNames;
    }

    public String getCustomSubLink() {
        return trimNull(getGanttConfiguration().getCustomChildLink());
    }

    public boolean useCustomChildDirectLink() {
        return getGanttConfiguration().useCustomChildDirectLink();
    }

    public boolean isScopeAssignable() {
        return getGanttConfiguration().isScopeAssignable();
    }

    public boolean enableAllProjects() {
        boolean freeLicense = false;
        return getGanttConfiguration().isAllEnabledProjects(freeLicense);
    }

    /**
     * Returns disabled when all projects are enabled, and an empty string otherwise.
     */
    public String projectOptionState() {
        boolean freeLicense = false;
        if (getGanttConfiguration().isAllEnabledProjects(freeLicense)) {
            return "disabled";
        }
        return "";
    }

    /**
     * Example: the map {10000 -> Alpha} yields {"10000":"Alpha"}. Keys are numeric and written
     * unescaped, while values go through escapeJavaScript. Entry order follows the map's key
     * iteration.
     */
    public String getEnableProjectsData() {
        boolean freeLicense = false;
        Map<Long, String> enableProjects = getGanttConfiguration().getEnabledProjectMap(freeLicense);
        if (enableProjects != null && enableProjects.size() > 0) {
            StringBuilder builder = new StringBuilder();
            Set<Long> keys = enableProjects.keySet();
            for (Long k : keys) {
                String value = enableProjects.get(k);
                StringBuilder kv = new StringBuilder().append("\"").append(k).append("\"")
                        .append(":").append("\"")
                        .append(JsonUtil.escapeJavaScript(value)).append("\"");
                // Every entry adds at least five characters, so a non-empty builder means at least
                // one entry is already written and a separator is needed.
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(kv);
            }
            return new StringBuilder().append("{").append(builder.toString()).append("}")
                    .toString();
        }
        return EMPTY_JSON_OBJECT;
    }

    /**
     * Produces the same format as getEnableProjectsData, from the disabled-project map.
     */
    public String getDisableProjectsData() {
        boolean freeLicense = false;
        Map<Long, String> disableProjects = getGanttConfiguration().getDisabledProjectMap(
                freeLicense);
        if (disableProjects != null && disableProjects.size() > 0) {
            StringBuilder builder = new StringBuilder();
            Set<Long> keys = disableProjects.keySet();
            for (Long k : keys) {
                String value = disableProjects.get(k);
                StringBuilder kv = new StringBuilder().append("\"").append(k).append("\"")
                        .append(":").append("\"")
                        .append(JsonUtil.escapeJavaScript(value)).append("\"");
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(kv);
            }
            return new StringBuilder().append("{").append(builder.toString()).append("}")
                    .toString();
        }
        
        return EMPTY_JSON_OBJECT;
    }
    
    public boolean enableAllUsers() {
        boolean freeLicense = false;
        return getGanttConfiguration().isAllEnabledUsers(freeLicense);
    }

    /**
     * Returns disabled when all users are enabled, and an empty string otherwise.
     */
    public String userOptionState() {
        boolean freeLicense = false;
        if (getGanttConfiguration().isAllEnabledUsers(freeLicense)) {
            return "disabled";
        }
        return "";
    }

    /**
     * Unlike the project lists, keys are strings here and are escaped as well, for example
     * {"admin":"Administrator"}.
     */
    public String getEnableUsersData() {
        boolean freeLicense = false;
        Map<String, String> enableUsers = getGanttConfiguration().getEnabledUserMap(freeLicense);
        if (enableUsers != null && enableUsers.size() > 0) {
            StringBuilder builder = new StringBuilder();
            Set<String> keys = enableUsers.keySet();
            for (String k : keys) {
                String value = enableUsers.get(k);
                StringBuilder kv = new StringBuilder().append("\"").append(JsonUtil.escapeJavaScript(k)).append("\"")
                        .append(":").append("\"")
                        .append(JsonUtil.escapeJavaScript(value)).append("\"");
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(kv);
            }
            return new StringBuilder().append("{").append(builder.toString()).append("}")
                    .toString();
        }
        return EMPTY_JSON_OBJECT;
    }

    /**
     * Produces the same escaped string-key format as getEnableUsersData, from the disabled-user
     * map.
     */
    public String getDisableUsersData() {
        boolean freeLicense = false;
        Map<String, String> disableUsers = getGanttConfiguration().getDisableUserMap(freeLicense);
        if (disableUsers != null && disableUsers.size() > 0) {
            StringBuilder builder = new StringBuilder();
            Set<String> keys = disableUsers.keySet();
            for (String k : keys) {
                String value = disableUsers.get(k);
                StringBuilder kv = new StringBuilder().append("\"").append(JsonUtil.escapeJavaScript(k)).append("\"")
                        .append(":").append("\"")
                        .append(JsonUtil.escapeJavaScript(value)).append("\"");
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(kv);
            }
            return new StringBuilder().append("{").append(builder.toString()).append("}")
                    .toString();
        }
        return EMPTY_JSON_OBJECT;
    }

	/**
	 * The title comes from the i18n key for the global admin menu.
	 */
	public String getPageTitle() {
		return JiraUtil.getI18NText("gantt.menu.admin.global");
	}

}
