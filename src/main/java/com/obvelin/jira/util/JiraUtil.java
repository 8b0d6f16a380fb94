/*
 * Static helpers that put the Gantt add-on's Jira access behind one class: nearly every method
 * fetches the RestAdapterFactory singleton and delegates to it, so nothing here holds a connection
 * or a per-call state. A few methods add their own logic on top. These cover per-locale caching of
 * the i18n JSON in the shared i18nCache, filtering projects by the login user's browse or assign
 * rights, and merging assignable users and groups by name. Others rewrite workflow transitions
 * from status names to status ids and build the issue-type JSON sent to the client.
 */
package com.obvelin.jira.util;

import com.atlassian.jira.rest.client.api.RestClientException;
import com.atlassian.jira.rest.client.api.domain.Field;
import com.atlassian.jira.rest.client.api.domain.IssueType;
import com.atlassian.jira.rest.client.api.domain.IssuelinksType;
import com.atlassian.jira.rest.client.api.domain.Priority;
import com.atlassian.jira.rest.client.api.domain.Resolution;
import com.atlassian.jira.rest.client.api.domain.Status;
import com.obvelin.jira.api.ApiException;
import com.obvelin.jira.api.IComponentBean;
import com.obvelin.jira.api.IGroupBean;
import com.obvelin.jira.api.II18nBean;
import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.ILinkBean;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IPropertyBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.api.IVersionBean;
import com.obvelin.jira.ondemand.rest.RestAdapterFactory;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;
import com.obvelin.jira.plugins.GanttConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class JiraUtil extends CommonUtil {

    public static String ADDON_USER_ID = "addon_com.obvelin.jira.plugins.jira-ganttchart-project";
    private static String DEFAULT_WORKFLOW_NAME = "jira";

    public static void associateWithDefaultScreen(Field customField) {
        RestAdapterFactory.getInstance().associateWithDefaultScreen(customField);
    }

    public static boolean userExists(String userName) {
        return RestAdapterFactory.getInstance().userExists(userName);
    }

    public static Set<String> getGroupNamesForUser(String userName) {
        return RestAdapterFactory.getInstance().getGroupNamesForUser(userName);
    }

    public static String getBaseUrl() {
        return RestAdapterFactory.getInstance().getBaseUrl();
    }

    /**
     * Builds a JSON object of every i18n key starting with "gantt" mapped to its translated text,
     * cached per locale string. Two threads missing the cache together both build the same JSON
     * and the later put wins, which gives the same result.
     */
    public static String getI18NJson() {
        II18nBean helper = RestAdapterFactory.getInstance().getI18nBean();
        String locale = helper.getLocale().toString();
        String json = i18nCache.get(locale);
        if (json != null) {
            return json;
        }
        Set<String> keys = helper.getKeysForPrefix("gantt");
        JSONObject i18n = new JSONObject();
        for (String theKey : keys) {
            i18n.put(theKey, helper.getText(theKey));
        }
        json = i18n.toString();
        i18nCache.put(locale, json);
        return json;
    }

    /**
     * Locale string to i18n JSON. Entries are only added, so text changed after the first build
     * for a locale is not seen by getI18NJson.
     */
    static Map<String, String> i18nCache = new ConcurrentHashMap<String, String>();

    public static String getI18NText(String key) {
        return RestAdapterFactory.getInstance().getI18nBean().getText(key);
    }

    public static String getI18NText(String key, String param) {
        return RestAdapterFactory.getInstance().getI18nBean().getText(key, param);
    }

    /**
     * A status counts as completed when its id matches either GanttConstants id or its name is
     * exactly "Resolved" or "Closed". The name check covers instances where those statuses carry
     * other ids.
     */
    private static boolean isCompleted(Status status) {
        // jira : 5, 6
        String id = status.getId().toString();
        if (GanttConstants.RESOLVED_STATUS_ID.equals(id) || GanttConstants.CLOSED_STATUS_ID.equals(id)) {
            return true;
        }
        String name = status.getName();
        if ("Resolved".equals(name) || "Closed".equals(name)) {
            return true;
        }
        return false;

    }

    /**
     * Returns every non-completed status id wrapped in semicolons on both sides. For example, ids
     * 1, 3 and 5 with 5 resolved give ";1;3;". When every status is completed or none exist, the
     * result is just ";".
     */
    public static String getDefaultStatusId() {
        String statusIds = ";";
        List<Status> allStatuses = RestAdapterFactory.getInstance().getAllStatuses();
        for (Status s : allStatuses) {
            if (isCompleted(s)) {
                continue;
            }
            statusIds += s.getId() + ";";
        }
        return statusIds;
    }

    /**
     * Keeps only the ids that still exist among all statuses, in input order and with duplicates
     * kept. For example, {"1","99","1"} against existing ids 1 and 3 gives {"1","1"}.
     */
    public static String[] toExistingStatuses(String[] statusIds) {
        ArrayList<String> list = new ArrayList<String>();
        Collection<Status> allStatuses = RestAdapterFactory.getInstance().getAllStatuses();
        HashSet<String> existings = new HashSet<String>();
        for (Status s : allStatuses) {
            existings.add(s.getId() + "");
        }
        for (String id : statusIds) {
            if (existings.contains(id)) {
                list.add(id);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    public static String getAllStatusesInJson() {
        return RestAdapterFactory.getInstance().getAllStatusesInJson();
    }

    public static Collection<Priority> getAllPriorities() {
        return RestAdapterFactory.getInstance().getAllPriorities();
    }

    public static Collection<Resolution> getAllResolutions() {
        return RestAdapterFactory.getInstance().getAllResolutions();
    }

    public static String getAllResolutionsInJson() {
        return RestAdapterFactory.getInstance().getAllResolutionsInJson();
    }

    public static String getAllPrioritiesInJson() {
        return RestAdapterFactory.getInstance().getAllPrioritiesInJson();
    }

    public static String getIssueTypesJson(IProjectBean... projects) {
        return toIssueTypeJSON(getIssueTypes(projects));
    }

    private static Collection<IssueType> getIssueTypes(IProjectBean... projects) {
        return RestAdapterFactory.getInstance().getIssueTypes(projects);
    }

    private static Collection<IssueType> getStandardIssueTypes(IProjectBean project) {
        return RestAdapterFactory.getInstance().getNonSubTaskIssueTypesForProject(project);
    }

    /**
     * Returns a new empty mutable map on each call, so callers can add entries without affecting
     * one another.
     */
    public static Map<String, Object> getDefaultVelocityParams() {
        return new HashMap<String, Object>();
    }

    /**
     * Produces {workflowName: {fromStatusId: [toStatusIds]}} for the distinct workflows used by
     * the given projects. A HashSet removes workflows shared by several projects.
     */
    public static String toWorkflowsJSON(Collection<IProjectBean> usedProjects) {
        Collection<String> workflowNames = new HashSet<String>();
        for (IProjectBean project : usedProjects) {
            Map<String, String> map = getWorkflowMap(project);
            workflowNames.addAll(map.values());
        }
        RestAdapterFactory factory = RestAdapterFactory.getInstance();
        List<Status> list = factory.getAllStatuses();
        // If two statuses share a name, the later one's id wins. A name with no status maps to
        // null, both as a key and inside the target lists.
        Map<String, String> nameToId = new HashMap<String, String>();
        for (Status s : list) {
            nameToId.put(s.getName(), s.getId().toString());
        }
        JSONObject object = new JSONObject();
        for (String workflowName : workflowNames) {
            // from status id -> reachable status ids
            HashMap<String, Collection<String>> transitionMap = new HashMap<String, Collection<String>>();
            // For example, "Open" -> ["In Progress", "Resolved"] with ids 1, 3 and 5 becomes "1"
            // -> ["3", "5"].
            Map<String, List<String>> map = factory.getWorkflowTransition(workflowName);
            Set<String> keys = map.keySet();
            for (String k : keys) {
                List<String> values = map.get(k);
                String fromId = nameToId.get(k);
                ArrayList<String> collector = new ArrayList<String>(values.size());
                for (String v : values) {
                    collector.add(nameToId.get(v));
                }
                transitionMap.put(fromId, collector);
            }
            object.put(workflowName, transitionMap);
        }
        return object.toString();
    }

    public static Map<String, String> getWorkflowMap(IProjectBean project) {
        return RestAdapterFactory.getInstance().getWorkflowMap(project);
    }

    public static boolean isAdmin() {
        RestAdapterFactory factory = RestAdapterFactory.getInstance();
        return factory.isAdmin(factory.getLoginUsername());
    }

    public static IPropertyBean getPropertyBean(String entityName, Long entityId) {
        return RestAdapterFactory.getInstance().getPropertyBean(entityName, entityId);
    }

    public static IUserBean getRemoteUser() {
        return RestAdapterFactory.getInstance().getLoginUserBean();
    }

    public static String getCurrentUserId() {
        IUserBean user = getRemoteUser();
        return user.getName("");
    }

    public static String getCurrentUserDisplayName() {
        IUserBean user = getRemoteUser();
        return user.getDisplayName("");
    }

    /**
     * Returns null for a null or empty name and when the server answers 404. Every other REST
     * failure is rethrown. A missing status code is treated as 0, so it is rethrown too.
     */
    public static IUserBean getUser(String name) {
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        try {
            return RestAdapterFactory.getInstance().getUserObject(name);
        } catch (RestClientException e) {
            if (e.getStatusCode().or(0) == 404) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Creates the issue only when it has no id yet. An issue that already has an id comes back
     * unchanged without any server call.
     */
    public static IIssueBean createIssue(IIssueBean issue) throws ApiException {
        Long id = issue.getId();
        if (id == null) {
            return RestAdapterFactory.getInstance().createIssue(issue);
        }
        return issue;
    }

    public static IIssueBean getIssueObject(String key) {
        return RestAdapterFactory.getInstance().getIssueObject(key);
    }

    public static IIssueBean getIssueObject(Long id) {
        return RestAdapterFactory.getInstance().getIssueObject(id);
    }

    public static IComponentBean getProjectComponent(Long componentId) throws ApiException {
        return RestAdapterFactory.getInstance().getComponent(componentId);
    }

    public static IComponentBean createProjectComponent(String name, String description, String lead, Long assigneeType, IProjectBean project) {
        return RestAdapterFactory.getInstance().createProjectComponent(name, description, lead, assigneeType, project);
    }

    /**
     * Return available projects.
     */
    public static Collection<IProjectBean> getProjects() {
        List<IProjectBean> projects = RestAdapterFactory.getInstance().getAllProjects();
        Collection<IProjectBean> visible = new ArrayList<IProjectBean>(projects.size());
        IUserBean user = getRemoteUser();
        for (IProjectBean p : projects) {
            if (p.canBrowse(user)) {
                visible.add(p);
            }
        }
        return visible;
    }

    public static List<IProjectBean> getAllProjectObjects() {
        return RestAdapterFactory.getInstance().getAllProjects();
    }

    /**
     * Linear scan by numeric id, returning null when nothing matches. The argument must be
     * non-null because it is unboxed.
     */
    public static IProjectBean getProject(Long selectedProjectId) {
        List<IProjectBean> projects = RestAdapterFactory.getInstance().getAllProjects();
        for (IProjectBean p : projects) {
            if (p.getId().longValue() == selectedProjectId.longValue()) {
                return p;
            }
        }
        return null;
    }

    /**
     * Tries the string as a numeric project id first. If it does not parse, as with "ABC", or no
     * project has that id, the adapter's own string lookup gets the original text.
     */
    public static IProjectBean getProject(String projectId) {
        IProjectBean p = null;
        try {
            p = getProject(Long.parseLong(projectId));
        } catch (Exception e) {
            // ignore
        }
        if (p == null) {
            p = RestAdapterFactory.getInstance().getProject(projectId);
        }
        return p;
    }

    /**
     * Reads the Jira hours-per-day property. It falls back to 8 when StringUtil.stringSet rejects
     * the value or when parsing throws, so "7.5" gives 7.5f and "abc" gives 8f.
     */
    public static float getJiraHoursPerDay() {
        try {
            String str = getApplicationPropertyString("jira.timetracking.hours.per.day");
            if (!StringUtil.stringSet(str)) {
                return 8f;
            }
            return Float.parseFloat(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 8f;
    }

    /**
     * taskId must parse as a long, otherwise NumberFormatException propagates. A missing original
     * estimate is filled in before the worklog is added, so addWorklog always sees an estimate.
     */
    public static IIssueBean updateIssueWorklog(String taskId, String comment, String commentLevel, String startDate, String newEstimate, String adjustmentAmount, String timeLogged, String adjustEstimate) {
        RestAdapterFactory factory = RestAdapterFactory.getInstance();
        IIssueBean issue = factory.getIssueObject(Long.parseLong(taskId));
        if (issue.getOriginalEstimate() == null) {
            GanttConfiguration configuration = GanttAppContext.getInstance().getConfiguration();
            // The estimate is in seconds: 8 hours per day gives 3600 × 8 = 28800. Fractions are
            // truncated by the cast.
            issue.setOriginalEstimate((long) (3600f * configuration.getHoursPerDay(true)));
        }
        factory.addWorklog(issue, comment, commentLevel, startDate, newEstimate, adjustmentAmount, timeLogged, adjustEstimate);
        return issue;
    }

    public static ILinkBean getIssueLink(Long sourceId, Long destinationId, Long issueLinkTypeId) {
        return RestAdapterFactory.getInstance().getIssueLink(sourceId, destinationId, issueLinkTypeId);
    }

    public static void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId) throws ApiException {
        createIssueLink(sourceIssueId, destinationIssueId, issueLinkTypeId, true);
    }

    /**
     * With useDirect false, source and destination are swapped before the call. Any failure,
     * checked or not, is wrapped in ApiException.
     */
    public static void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId, boolean useDirect) throws ApiException {
        try {
            if (useDirect) {
                RestAdapterFactory.getInstance().createIssueLink(sourceIssueId, destinationIssueId, issueLinkTypeId);
            } else {
                RestAdapterFactory.getInstance().createIssueLink(destinationIssueId, sourceIssueId, issueLinkTypeId);
            }
        } catch (Exception e) {
            throw new ApiException(e);
        }
    }

    /**
     * Returns all inward issue links for an issue.
     */
    public static Collection<ILinkBean> getInwardLinks(Long issueId) {
        return RestAdapterFactory.getInstance().getInwardLinks(issueId);
    }

    public static Collection<ILinkBean> getOutwardLinks(Long issueId) {
        return RestAdapterFactory.getInstance().getOutwardLinks(issueId);
    }

    /**
     * Return IssueLink type ID by given name.
     */
    public static Long getIssueLinkTypeByName(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        Map<String, IssuelinksType> linkTypes = RestAdapterFactory.getInstance().getIssueLinkTypes();
        IssuelinksType type = linkTypes.get(name);
        if (type != null) {
            return Long.valueOf(type.getId());
        }
        return null;
    }

    public static Long getSubTaskLink() {
        return RestAdapterFactory.getInstance().getSubTaskLink();
    }

    public static void createSubTaskIssueLink(IIssueBean parentIssue, IIssueBean subTaskIssue) throws ApiException {
        RestAdapterFactory.getInstance().createSubTaskIssueLink(parentIssue.getId(), subTaskIssue.getId());
    }

    public static void createIssueLinkType(String name, String outward, String inward) {
        RestAdapterFactory.getInstance().createIssueLinkType(name, outward, inward);

    }

    public static List<String> getIssueLinkTypeNames() {
        return RestAdapterFactory.getInstance().getIssueLinkTypeNames();
    }

    public static boolean hasIssueLinkTypes(String name) {
        return getIssueLinkTypeNames().contains(name);
    }

    /**
     * Compares each type's string id with the decimal form of linkTypeID, which must be non-null.
     * Returns null when no type matches.
     */
    public static String getIssueLinkTypeInward(Long linkTypeID) {
        Collection<IssuelinksType> types = RestAdapterFactory.getInstance().getIssueLinkTypes().values();
        for (IssuelinksType t : types) {
            if (t.getId().equals(linkTypeID.toString())) {
                return t.getInward();
            }
        }
        return null;
    }

    /**
     * True only for a value equal to "true" ignoring case. A missing property or any other text
     * gives false.
     */
    public static boolean getApplicationPropertyOption(String key) {
        String value = RestAdapterFactory.getInstance().getApplicationProperty(key);
        if (value != null) {
            if (value.equalsIgnoreCase("true")) {
                return true;
            }
        }
        return false;
    }

    public static String getApplicationPropertyString(String key) {
        return RestAdapterFactory.getInstance().getApplicationProperty(key);
    }

    /**
     * Returns the projects to which the given user is assignable.
     */
    public static Collection<IProjectBean> getProjects(IUserBean user) {
        List<IProjectBean> projects = RestAdapterFactory.getInstance().getAllProjects();
        Collection<IProjectBean> assignable = new ArrayList<IProjectBean>(projects.size());
        for (IProjectBean p : projects) {
            if (p.isAssignable(user)) { // assignable only
                assignable.add(p);
            }
        }
        return assignable;
    }

    public static String getStandardIssueTypesJson(IProjectBean project) {
        return toIssueTypeJSON(getStandardIssueTypes(project));
    }

    /**
     * Each type becomes {name, nameTranslation, id, iconUrl}, where nameTranslation is the
     * HTML-escaped name. "subTask": true is added only for sub-task types, so a missing key means
     * a standard type.
     */
    public static String toIssueTypeJSON(Collection<IssueType> allIssueTypes) {
        JSONArray json = new JSONArray();
        for (IssueType s : allIssueTypes) {
            JSONObject obj = new JSONObject();
            obj.put("name", s.getName());
            obj.put("nameTranslation", JsonUtil.escapeHtml(s.getName()));
            if (s.isSubtask()) {
                obj.put("subTask", true);
            }
            obj.put("id", s.getId());
            obj.put("iconUrl", s.getIconUri().toString());
            json.add(obj);
        }
        return json.toString();
    }

    /**
     * Sub-tasks count as enabled when at least one issue type in the instance is a sub-task type.
     */
    public static boolean isSubTasksEnabled() {
        List<IssueType> types = RestAdapterFactory.getInstance().getIssueTypes();
        for (IssueType type : types) {
            if (type.isSubtask()) {
                return true;
            }
        }
        return false;
    }

    public static IIssueBean newMutableIssue() {
        return RestAdapterFactory.getInstance().newIssueBean();
    }

    /**
     * Only the first element is compared: a major part of 6 or more counts as compatible. Passing
     * no arguments throws ArrayIndexOutOfBoundsException.
     */
    public static boolean isJiraCompatible(int... targets) {
        if (targets[0] >= 6) {
            return true;
        }
        return false;
    }

    /**
     * Fixed answer of 6.0, consistent with isJiraCompatible and isJiraVersion43x.
     */
    public static int[] getJiraVersion() {
        return new int[] { 6, 0 };
    }

    public static boolean isJiraVersion43x() {
        return false;
    }

    /**
     * Union of assignable users over all projects the login user can browse, keyed by user name. A
     * user assignable in several projects appears once, as the last instance seen.
     */
    public static Collection<IUserBean> getAllUsers() {
        Collection<IProjectBean> projects = getProjects();
        HashMap<String, IUserBean> map = new HashMap<String, IUserBean>();
        for (IProjectBean project : projects) {
            Collection<IUserBean> users = project.getAssignableUsers();
            for (IUserBean user : users) {
                map.put(user.getName(""), user);
            }
        }
        return map.values();
    }

    /**
     * True when groupName equals any entry in any row. groupName must be non-null, while null
     * entries in the rows are simply unequal.
     */
    private static boolean isPartOf(String groupName, String[][] groupNames) {
        for (String[] names : groupNames) {
            for (String name : names) {
                if (groupName.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same merge as getAllUsers: assignable users of browsable projects, deduplicated by name.
     */
    public static Collection<IUserBean> getAllSystemUsers() {
        Collection<IProjectBean> projects = getProjects();
        HashMap<String, IUserBean> map = new HashMap<String, IUserBean>();
        for (IProjectBean project : projects) {
            Collection<IUserBean> users = project.getAssignableUsers();
            for (IUserBean user : users) {
                map.put(user.getName(""), user);
            }
        }
        return map.values();
    }

    /**
     * Collects the distinct group names of all those users. The containsKey check makes each group
     * fetched from the server at most once however many users share it.
     */
    public static Collection<IGroupBean> getAllGroups() {
        Collection<IUserBean> users = getAllSystemUsers();
        RestAdapterFactory factory = RestAdapterFactory.getInstance();
        HashMap<String, IGroupBean> map = new HashMap<String, IGroupBean>();
        for (IUserBean user : users) {
            for (String groupName : user.getGroupNamesForUser()) {
                if (!map.containsKey(groupName)) {
                    map.put(groupName, factory.getGroup(groupName));
                }
            }
        }
        return map.values();
    }

    /**
     * Deduplicates assignable users across the given projects by name, with the last instance
     * kept. An empty collection gives an empty result.
     */
    public static Collection<IUserBean> getAllAssignableUsers(Collection<IProjectBean> projects) {
        HashMap<String, IUserBean> map = new HashMap<String, IUserBean>();
        for (IProjectBean project : projects) {
            Collection<IUserBean> users = project.getAssignableUsers();
            for (IUserBean user : users) {
                map.put(user.getName(""), user);
            }
        }
        return map.values();
    }

    /**
     * target carries a one-character type marker that is stripped before a project or version
     * lookup. Anything else is parsed whole as an issue id. Any exception, including a non-numeric
     * id, yields null.
     */
    public static IProjectBean getProjectByField(String target) {
        IProjectBean targetProject = null;
        try {
            if (isProjectId(target)) {
                target = target.substring(1, target.length());
                return getProject(target);
            } else if (VersionUtil.isVersionId(target)) {
                target = target.substring(1, target.length());
                IVersionBean version = VersionUtil.getVersion(Long.parseLong(target));
                if (version != null) {
                    targetProject = version.getProject();
                }
            } else { // plain issue id
                IIssueBean targetIssue = getIssueObject(Long.parseLong(target));
                if (targetIssue != null) {
                    targetProject = targetIssue.getProjectObject();
                }
            }
        } catch (Exception e) {
            targetProject = null;
        }
        return targetProject;
    }

    public static void sendMovedEmail(IIssueBean originalBean, IIssueBean updatedBean) {
        // does nothing
    }

    /**
     * Takes the first of all projects, with no browse-permission filter, or null when there are
     * none.
     */
    private static IProjectBean getFirstProject() {
        List<IProjectBean> projectObjects = getAllProjectObjects();
        if (projectObjects != null && !projectObjects.isEmpty()) {
            return projectObjects.get(0);
        }
        return null;
    }

    /**
     * Falls back to the first project when none is given. Returns the first non-sub-task type id,
     * or "" when there is no project or no such type.
     */
    public static String getFirstAvailableStandardIssueType(IProjectBean project) {
        if (project == null) {
            project = getFirstProject();
        }
        if (project != null) {
            Collection<IssueType> standardIssueTypes = getStandardIssueTypes(project);
            for (IssueType type : standardIssueTypes) {
                return type.getId().toString();
            }
        }
        return "";
    }

    /**
     * Returns the first sub-task type id of the project, or of the first project when none is
     * given. Gives "" when none exists.
     */
    public static String getFirstAvailableSubIssueType(IProjectBean project) {
        if (project == null) {
            project = getFirstProject();
        }
        if (project != null) {
            Collection<IssueType> types = RestAdapterFactory.getInstance().getIssueTypes(project);
            for (IssueType t : types) {
                if (t.isSubtask()) {
                    return t.getId().toString();
                }
            }
        }
        return "";
    }
}
