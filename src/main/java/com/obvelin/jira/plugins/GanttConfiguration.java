package com.obvelin.jira.plugins;

import com.obvelin.jira.api.ILinkBean;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IPropertyBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.module.ModuleFactory;
import com.obvelin.jira.util.JiraUtil;
import com.obvelin.jira.workingday.WorkingDayHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.sf.json.JSONObject;

/**
 * Global add-on settings of one Jira site, kept in the "jgcp-configuration" property bean of the
 * site. Nothing is cached here: every getter reads the bean and every setter writes it at once,
 * because the admin servlets call a setter and return without saving afterwards.
 * <p>
 * Setters and getters of one setting may carry different names (setGreenhopperIntegrated /
 * isGreenHopperIntegrated, setCustomChildLinkDirect / useCustomChildDirectLink, setAllUsers /
 * isAllEnabledUsers, setSpecifyUsers / getEnabledUserMap, setAllProjects / isAllEnabledProjects,
 * setEnableProjects / getEnabledProjectMap, renewCTS / getCTS); each pair shares one stored key.
 * <p>
 * The free flag taken by several getters selects no other setting: the same values are returned
 * for both flags.
 */
public class GanttConfiguration {

	/**
	 * Same default as WorkingCalendar: 8 working hours a day.
	 */
	public static final String[] DEFAULT_DAILY_SCHEDULE_ARRAY = new String[] { "8:00-12:00",
			"14:00-18:00" };

	private static final String CONFIGURATION = "jgcp-configuration";

	private static final Long CONFIGURATION_ID = 1L;

	private static final String KEY_CALENDARS = "calendars";
	private static final String KEY_CURRENT_CALENDAR = "currentCalendar";
	private static final String KEY_DATE_FORMAT = "dateFormat";
	private static final String KEY_AUTO_REFRESH = "autoRefresh";
	private static final String KEY_REFRESH_INTERVAL = "refreshInterval";
	private static final String KEY_GREENHOPPER = "greenhopperIntegrated";
	private static final String KEY_SCOPE_ASSIGNABLE = "scopeAssignable";
	private static final String KEY_RESPECT_JIRA_RULE = "respectJIRARule";
	private static final String KEY_CTS = "cts";
	private static final String KEY_CUSTOM_START_FIELD = "customStartField";
	private static final String KEY_CUSTOM_END_FIELD = "customEndField";
	private static final String KEY_CUSTOM_CHILD_LINK = "customChildLink";
	private static final String KEY_CUSTOM_CHILD_LINK_DIRECT = "customChildLinkDirect";
	private static final String KEY_ALL_USERS = "allUsers";
	private static final String KEY_ENABLED_USERS = "enabledUsers";
	private static final String KEY_ALL_PROJECTS = "allProjects";
	private static final String KEY_ENABLED_PROJECTS = "enabledProjects";
	private static final String KEY_SHARE_USERS = "shareUsers";
	private static final String KEY_SHARE_GROUPS = "shareGroups";
	private static final String KEY_SHARE_FILTERS = "shareNameFilters";

	private static final String EMPTY_JSON_ARRAY = "[]";

	/**
	 * Separators of the user and project lists sent by the admin page.
	 */
	private static final String LIST_SEPARATORS = "[,;]";

	private final IEnabledUserChecker userChecker = new EnabledUserChecker(false);
	private final IEnabledUserChecker freeUserChecker = new EnabledUserChecker(true);
	private final IEnabledProjectChecker projectChecker = new EnabledProjectChecker(false);
	private final IEnabledProjectChecker freeProjectChecker = new EnabledProjectChecker(true);

	/**
	 * The bean is fetched on each access, so it always belongs to the site of the current request.
	 */
	private IPropertyBean getStore() {
		return JiraUtil.getPropertyBean(CONFIGURATION, CONFIGURATION_ID);
	}

	private String getValue(String key) {
		return getStore().getText(key);
	}

	/**
	 * A null value removes the key, so the getter falls back to its default.
	 */
	private void setValue(String key, String value) {
		IPropertyBean store = getStore();
		if (value == null) {
			store.remove(key);
		} else {
			store.setText(key, value);
		}
	}

	private boolean getFlag(String key, boolean defaultValue) {
		String value = getValue(key);
		if (value == null) {
			return defaultValue;
		}
		return Boolean.parseBoolean(value);
	}

	private void setFlag(String key, boolean value) {
		setValue(key, String.valueOf(value));
	}

	/**
	 * Check boxes of the admin page arrive as "true" or "checked"; anything else, null included,
	 * is false.
	 */
	private static boolean parseFlag(String value) {
		if (value == null) {
			return false;
		}
		value = value.trim();
		return "true".equalsIgnoreCase(value) || "checked".equalsIgnoreCase(value);
	}

	/**
	 * The entries of a user or project list from the admin page: either a plain list separated by
	 * ',' or ';' ("10000;10001", "alice, bob"), or the JSON object the page itself was given
	 * (enableProjectsData / enableUsersData, {"10000":"Alpha"}), whose keys are the entries.
	 */
	private static List<String> parseList(String value) {
		List<String> entries = new ArrayList<String>();
		if (value == null) {
			return entries;
		}
		value = value.trim();
		Collection<?> tokens;
		if (value.startsWith("{")) {
			tokens = JSONObject.fromObject(value).keySet();
		} else {
			tokens = Arrays.asList(value.split(LIST_SEPARATORS));
		}
		for (Object token : tokens) {
			String entry = String.valueOf(token).trim();
			if (entry.length() > 0) {
				entries.add(entry);
			}
		}
		return entries;
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	// ---------------------------------------------------------------- calendars and working time

	/**
	 * The JSON array text of all system calendars, exactly as setCalendars stored it; null when
	 * nothing is stored yet.
	 */
	public String getCalendars() {
		return getValue(KEY_CALENDARS);
	}

	public void setCalendars(String calendars) {
		setValue(KEY_CALENDARS, calendars);
	}

	/**
	 * The id of the default system calendar; "default" until another one is chosen.
	 */
	public String getCurrentCalendar() {
		String id = getValue(KEY_CURRENT_CALENDAR);
		if (isBlank(id)) {
			return "default";
		}
		return id;
	}

	public void setCurrentCalendar(String calendarId) {
		setValue(KEY_CURRENT_CALENDAR, calendarId);
	}

	/**
	 * The default system calendar; when it is not stored (yet), a calendar with the default
	 * weekend and daily schedule. Never null.
	 */
	public WorkingCalendar getWorkingCalendar() {
		WorkingCalendar calendar = WorkingDayHelper.getWorkingCalendarById(getCurrentCalendar());
		if (calendar == null) {
			calendar = new WorkingCalendar("default");
			calendar.setId("default");
		}
		return calendar;
	}

	public boolean isDailyScheduleEmpty(boolean free) {
		String[] schedule = getWorkingCalendar().getDailySchedule();
		return schedule == null || schedule.length == 0;
	}

	/**
	 * Working hours of a day in the default system calendar; Jira's hours per day when that
	 * calendar has no working time.
	 */
	public float getHoursPerDay(boolean free) {
		float hours = getWorkingCalendar().getDailyScheduleSum();
		if (hours > 0) {
			return hours;
		}
		return JiraUtil.getJiraHoursPerDay();
	}

	/**
	 * Days of the week that are not weekend days in the default system calendar; 5 when the
	 * calendar leaves no working day.
	 */
	public float getDaysPerWeek(boolean free) {
		int[] weekend = getWorkingCalendar().getWeekend();
		Set<Integer> days = new HashSet<Integer>();
		if (weekend != null) {
			for (int day : weekend) {
				days.add(day);
			}
		}
		int workingDays = 7 - days.size();
		if (workingDays <= 0) {
			return 5f;
		}
		return workingDays;
	}

	// ---------------------------------------------------------------- general settings

	public String getDateFormat() {
		String format = getValue(KEY_DATE_FORMAT);
		if (isBlank(format)) {
			return "yyyy-MM-dd";
		}
		return format;
	}

	public void setDateFormat(String dateFormat) {
		setValue(KEY_DATE_FORMAT, isBlank(dateFormat) ? null : dateFormat.trim());
	}

	public boolean isAutoRefresh(boolean freeLicense) {
		return getFlag(KEY_AUTO_REFRESH, false);
	}

	public void setAutoRefresh(String autoRefresh) {
		setFlag(KEY_AUTO_REFRESH, parseFlag(autoRefresh));
	}

	public String getRefreshInterval() {
		String interval = getValue(KEY_REFRESH_INTERVAL);
		if (isBlank(interval)) {
			return IStateManager.DEFAULT_REFRESH_INTERVAL;
		}
		return interval;
	}

	public void setRefreshInterval(String interval) {
		setValue(KEY_REFRESH_INTERVAL, isBlank(interval) ? null : interval.trim());
	}

	public boolean isGreenHopperIntegrated() {
		return getFlag(KEY_GREENHOPPER, false);
	}

	public void setGreenhopperIntegrated(String greenhopper) {
		setFlag(KEY_GREENHOPPER, parseFlag(greenhopper));
	}

	public boolean isScopeAssignable() {
		return getFlag(KEY_SCOPE_ASSIGNABLE, false);
	}

	public void setScopeAssignable(boolean scopeAssignable) {
		setFlag(KEY_SCOPE_ASSIGNABLE, scopeAssignable);
	}

	/**
	 * On by default: a child of an issue becomes a Jira sub-task where Jira allows it.
	 */
	public boolean isRespectJIRARule() {
		return getFlag(KEY_RESPECT_JIRA_RULE, true);
	}

	public void setRespectJIRARule(String respectJIRARule) {
		setFlag(KEY_RESPECT_JIRA_RULE, parseFlag(respectJIRARule));
	}

	/**
	 * Not a setting of the add-on: whether the Jira site has any sub-task issue type.
	 */
	public boolean isSubTasksEnabled() {
		return JiraUtil.isSubTasksEnabled();
	}

	/**
	 * The change stamp sent to the browser as systemData.cts; 0 until renewCTS first runs.
	 */
	public long getCTS() {
		String cts = getValue(KEY_CTS);
		if (isBlank(cts)) {
			return 0L;
		}
		return Long.parseLong(cts.trim());
	}

	public void renewCTS() {
		setValue(KEY_CTS, String.valueOf(System.currentTimeMillis()));
	}

	// ---------------------------------------------------------------- plan date fields, child link

	/**
	 * The name of the custom field holding the planned start; null when none is chosen.
	 */
	public String getCustomStartField() {
		return getValue(KEY_CUSTOM_START_FIELD);
	}

	public void setCustomStartField(String fieldName) {
		setValue(KEY_CUSTOM_START_FIELD, isBlank(fieldName) ? null : fieldName);
	}

	public String getCustomEndField() {
		return getValue(KEY_CUSTOM_END_FIELD);
	}

	public void setCustomEndField(String fieldName) {
		setValue(KEY_CUSTOM_END_FIELD, isBlank(fieldName) ? null : fieldName);
	}

	public boolean hasPlanDate() {
		return !isBlank(getCustomStartField()) || !isBlank(getCustomEndField());
	}

	/**
	 * The name of the issue link type used as parent/child link; null when none is chosen.
	 */
	public String getCustomChildLink() {
		return getValue(KEY_CUSTOM_CHILD_LINK);
	}

	public void setCustomChildLink(String linkTypeName) {
		setValue(KEY_CUSTOM_CHILD_LINK, isBlank(linkTypeName) ? null : linkTypeName);
	}

	public boolean hasChildLink() {
		return !isBlank(getCustomChildLink());
	}

	public boolean isChildLink(ILinkBean link) {
		String childLink = getCustomChildLink();
		return !isBlank(childLink) && link != null && childLink.equals(link.getLinkTypeName());
	}

	/**
	 * True when the parent is the source of the child link (outward link from the parent).
	 */
	public boolean useCustomChildDirectLink() {
		return getFlag(KEY_CUSTOM_CHILD_LINK_DIRECT, false);
	}

	public void setCustomChildLinkDirect(boolean direct) {
		setFlag(KEY_CUSTOM_CHILD_LINK_DIRECT, direct);
	}

	// ---------------------------------------------------------------- enabled projects

	/**
	 * All projects are enabled until the admin page restricts them.
	 */
	public boolean isAllEnabledProjects(boolean free) {
		return getFlag(KEY_ALL_PROJECTS, true);
	}

	public void setAllProjects(String allProjects) {
		setFlag(KEY_ALL_PROJECTS, parseFlag(allProjects));
	}

	/**
	 * Takes the projects as ids or keys (see parseList), for example "10000;10001" or
	 * "ABC, 10001", and stores them as id -> project name. Unknown projects are left out; an
	 * empty list enables no project.
	 */
	public void setEnableProjects(String enableProjects) {
		Map<String, Object> map = new TreeMap<String, Object>();
		for (String token : parseList(enableProjects)) {
			IProjectBean project = JiraUtil.getProject(token);
			if (project != null) {
				map.put(String.valueOf(project.getId()), project.getName());
			}
		}
		getStore().setMapAsXml(KEY_ENABLED_PROJECTS, map);
	}

	/**
	 * The projects chosen on the admin page, id -> name, whatever the "all projects" option says.
	 * Never null.
	 */
	public Map<Long, String> getEnabledProjectMap(boolean free) {
		Map<Long, String> projects = new TreeMap<Long, String>();
		Map<?, ?> stored = getStore().getMapFromXml(KEY_ENABLED_PROJECTS);
		if (stored != null) {
			for (Map.Entry<?, ?> entry : stored.entrySet()) {
				projects.put(Long.valueOf(String.valueOf(entry.getKey())),
						String.valueOf(entry.getValue()));
			}
		}
		return projects;
	}

	/**
	 * The projects the current user can browse that are not in the enabled list, id -> name.
	 */
	public Map<Long, String> getDisabledProjectMap(boolean free) {
		Map<Long, String> enabled = getEnabledProjectMap(free);
		Map<Long, String> disabled = new TreeMap<Long, String>();
		for (IProjectBean project : JiraUtil.getProjects()) {
			if (!enabled.containsKey(project.getId())) {
				disabled.put(project.getId(), project.getName());
			}
		}
		return disabled;
	}

	/**
	 * The enabled ones among the given projects, in their order; null stays null.
	 */
	public Collection<IProjectBean> selectEnabledProjects(Collection<IProjectBean> projects,
			boolean free) {
		if (projects == null || isAllEnabledProjects(free)) {
			return projects;
		}
		Map<Long, String> enabled = getEnabledProjectMap(free);
		Collection<IProjectBean> selected = new ArrayList<IProjectBean>();
		for (IProjectBean project : projects) {
			if (project != null && enabled.containsKey(project.getId())) {
				selected.add(project);
			}
		}
		return selected;
	}

	public boolean isPluginEnableByProject(IProjectBean project, boolean free) {
		return getProjectChecker(free).isEnabled(project);
	}

	private IEnabledProjectChecker getProjectChecker(boolean free) {
		return free ? freeProjectChecker : projectChecker;
	}

	// ---------------------------------------------------------------- enabled users

	/**
	 * All users are enabled until the admin page restricts them.
	 */
	public boolean isAllEnabledUsers(boolean free) {
		return getFlag(KEY_ALL_USERS, true);
	}

	public void setAllUsers(String allUsers) {
		setFlag(KEY_ALL_USERS, parseFlag(allUsers));
	}

	/**
	 * Takes user names (see parseList), for example "alice;bob", and stores them as
	 * lower-cased name -> display name (the name form JiraUtil.getCurrentUserId gives). Unknown
	 * users are left out; an empty list enables no user.
	 */
	public void setSpecifyUsers(String specifyUsers) {
		Map<String, Object> map = new TreeMap<String, Object>();
		for (String token : parseList(specifyUsers)) {
			IUserBean user = JiraUtil.getUser(token);
			if (user != null) {
				String name = user.getName(token.toLowerCase());
				map.put(name, user.getDisplayName(name));
			}
		}
		getStore().setMapAsXml(KEY_ENABLED_USERS, map);
	}

	/**
	 * The users chosen on the admin page, name -> display name, whatever the "all users" option
	 * says. Never null.
	 */
	public Map<String, String> getEnabledUserMap(boolean free) {
		Map<String, String> users = new TreeMap<String, String>();
		Map<?, ?> stored = getStore().getMapFromXml(KEY_ENABLED_USERS);
		if (stored != null) {
			for (Map.Entry<?, ?> entry : stored.entrySet()) {
				users.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			}
		}
		return users;
	}

	/**
	 * The users of the browsable projects that are not in the enabled list, name -> display name.
	 */
	public Map<String, String> getDisableUserMap(boolean free) {
		Map<String, String> enabled = getEnabledUserMap(free);
		Map<String, String> disabled = new TreeMap<String, String>();
		for (IUserBean user : JiraUtil.getAllUsers()) {
			String name = user.getName("");
			if (name.length() > 0 && !enabled.containsKey(name)) {
				disabled.put(name, user.getDisplayName(name));
			}
		}
		return disabled;
	}

	public boolean isPluginEnableByUser(IUserBean user, boolean free) {
		return getUserChecker(free).isEnabled(user);
	}

	private IEnabledUserChecker getUserChecker(boolean free) {
		return free ? freeUserChecker : userChecker;
	}

	// ---------------------------------------------------------------- shared contexts

	/**
	 * Gadget clones of the portfolio gadget carry the prototype id plus a suffix ("g-pf-12").
	 * JsonUtil.getUserShareContexts reads the users and groups of such a clone under the cut id
	 * "g-pf" and its name filters under the full id, while the share page writes under the
	 * prototype id. All of them are kept under "g-pf" so that readers and writers meet.
	 */
	private static String shareModuleId(String moduleId) {
		if (moduleId != null && moduleId.startsWith(ModuleFactory.GADGET_PORTFOLIO)) {
			return ModuleFactory.GADGET_PORTFOLIO;
		}
		return moduleId;
	}

	private static String shareKey(String kind, String moduleId, String contextName) {
		return new StringBuilder(kind).append(';').append(shareModuleId(moduleId)).append(';')
				.append(contextName).toString();
	}

	/**
	 * JSON array text, "[]" when nothing is stored: the readers cast it to a JSON array.
	 */
	private String getShareValue(String kind, String moduleId, String contextName) {
		String value = getValue(shareKey(kind, moduleId, contextName));
		if (isBlank(value)) {
			return EMPTY_JSON_ARRAY;
		}
		return value;
	}

	private void setShareValue(String kind, String moduleId, String contextName, String jsonArray) {
		setValue(shareKey(kind, moduleId, contextName), isBlank(jsonArray) ? null : jsonArray);
	}

	/**
	 * Users a shared context is offered to: [{"name": user name, "checked": boolean}, ...].
	 */
	public String getEnableShareUsers(String moduleId, String contextName) {
		return getShareValue(KEY_SHARE_USERS, moduleId, contextName);
	}

	public void setEnableShareUsers(String moduleId, String contextName, String jsonArray) {
		setShareValue(KEY_SHARE_USERS, moduleId, contextName, jsonArray);
	}

	public void removeEnableShareUsers(String moduleId, String contextName) {
		setShareValue(KEY_SHARE_USERS, moduleId, contextName, null);
	}

	/**
	 * Groups a shared context is offered to: [{"name": group name, "checked": boolean}, ...].
	 */
	public String getEnableShareGroups(String moduleId, String contextName) {
		return getShareValue(KEY_SHARE_GROUPS, moduleId, contextName);
	}

	public void setEnableShareGroups(String moduleId, String contextName, String jsonArray) {
		setShareValue(KEY_SHARE_GROUPS, moduleId, contextName, jsonArray);
	}

	public void removeEnableShareGroups(String moduleId, String contextName) {
		setShareValue(KEY_SHARE_GROUPS, moduleId, contextName, null);
	}

	/**
	 * Named filters of a shared context, a JSON array of filter objects.
	 */
	public String getShareNameFilters(String moduleId, String contextName) {
		return getShareValue(KEY_SHARE_FILTERS, moduleId, contextName);
	}

	public void setShareNameFilters(String moduleId, String contextName, String jsonArray) {
		setShareValue(KEY_SHARE_FILTERS, moduleId, contextName, jsonArray);
	}

	public void removeShareNameFilters(String moduleId, String contextName) {
		setShareValue(KEY_SHARE_FILTERS, moduleId, contextName, null);
	}

	// ---------------------------------------------------------------- checkers

	/**
	 * A user is enabled when all users are, or when the lower-cased name is in the enabled list.
	 */
	private class EnabledUserChecker implements IEnabledUserChecker {
		private final boolean free;

		EnabledUserChecker(boolean free) {
			this.free = free;
		}

		public boolean isEnabled(String user) {
			if (isAllEnabledUsers(free)) {
				return true;
			}
			if (isBlank(user)) {
				return false;
			}
			return getEnabledUserMap(free).containsKey(user.trim().toLowerCase());
		}

		public boolean isEnabled(IUserBean user) {
			if (user == null) {
				return isAllEnabledUsers(free);
			}
			return isEnabled(user.getName(""));
		}
	}

	/**
	 * A project is enabled when all projects are, or when its id is in the enabled list.
	 */
	private class EnabledProjectChecker implements IEnabledProjectChecker {
		private final boolean free;

		EnabledProjectChecker(boolean free) {
			this.free = free;
		}

		public boolean isEnabled(long projectId) {
			if (isAllEnabledProjects(free)) {
				return true;
			}
			return getEnabledProjectMap(free).containsKey(projectId);
		}

		public boolean isEnabled(IProjectBean project) {
			if (project == null || project.getId() == null) {
				return isAllEnabledProjects(free);
			}
			return isEnabled(project.getId().longValue());
		}
	}
}
