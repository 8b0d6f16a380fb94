package com.obvelin.jira.plugins;

import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.store.GanttStateStore;
import com.obvelin.jira.util.DateTimeUtil;
import com.obvelin.jira.util.JiraUtil;
import com.obvelin.jira.util.JsonUtil;
import com.obvelin.jira.util.VersionUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.util.JSONUtils;

/**
 * The view state of one module in the current context: one JSON object keyed by the ContextLiteral
 * property names. A missing key falls back to the module default, the same read path as
 * GanttStateStore.ContextStore.getContextPropertyValue. The proc and set methods write the whole
 * state back with GanttStateStore.setGanttState under the user's current context name;
 * setContextPropertyValue only changes memory (it is used by Module.initialize and the reset
 * hooks, which are saved as a whole).
 */
public class GanttStateManager implements IStateManager {
	/** A signed count and an optional unit letter, as in "-4w" or "5m". */
	private static final Pattern INTERVAL = Pattern.compile("\\s*([+-]?\\d+)\\s*([a-zA-Z]?)\\s*");

	private final Module module;
	private final GanttStateStore store;
	private final String contextData;
	/** Property name to value: Strings as set, or the values as parsed. Loaded on first use. */
	private Map<String, Object> state;
	/** Issue id to the timestamp already known for it; kept for this manager's lifetime only. */
	private final Map<Long, Timestamp> cache = new HashMap<Long, Timestamp>();

	/**
	 * @param contextData the state as JSON object text. Null reads the current context from the
	 *            store; empty or unreadable text starts a new context through module.initialize.
	 */
	public GanttStateManager(Module module, String contextData, GanttStateStore store) {
		this.module = module;
		this.contextData = contextData;
		this.store = store;
	}

	private Map<String, Object> state() {
		if (state == null) {
			state = new LinkedHashMap<String, Object>();
			String data = contextData;
			if (data == null) {
				data = store.getLocalContextState(store.getContextKey(module));
			}
			if (!read(data)) {
				module.initialize(this);
			}
		}
		return state;
	}

	private boolean read(String data) {
		if (data == null || data.trim().length() == 0) {
			return false;
		}
		try {
			JSON json = JSONSerializer.toJSON(data);
			if (json instanceof JSONObject && !((JSONObject) json).isNullObject()) {
				JSONObject object = (JSONObject) json;
				for (Object key : object.keySet()) {
					Object value = object.get(key);
					if (!(value instanceof JSONNull)) {
						state.put(key.toString(), value);
					}
				}
				return true;
			}
		} catch (Exception e) {
			AppLogger.log("Syntax error: " + data);
		}
		return false;
	}

	private void save() {
		store.setGanttState(module, store.getContextName(module), toJsonString());
	}

	/** Sets one property and saves the state. */
	private void update(ContextLiteral key, String value) {
		setContextPropertyValue(key, value);
		save();
	}

	private String value(ContextLiteral key) {
		return getContextPropertyValue(key, key.getDefaultValue());
	}

	private boolean bool(ContextLiteral key) {
		return Boolean.parseBoolean(value(key));
	}

	/** The non-empty items of a ';'-separated list such as ";a;b;". */
	private static List<String> items(String list) {
		List<String> items = new ArrayList<String>();
		if (list != null) {
			for (String item : list.split(";")) {
				if (item.length() > 0) {
					items.add(item);
				}
			}
		}
		return items;
	}

	private static String toList(List<String> items) {
		if (items.isEmpty()) {
			return "";
		}
		return ";" + String.join(";", items) + ";";
	}

	/** Selects only the given item. */
	private void select(ContextLiteral key, String id) {
		update(key, ";" + id + ";");
	}

	/** Adds the item to (state true) or removes it from the selected list. */
	private void change(ContextLiteral key, String id, boolean state) {
		List<String> items = items(value(key));
		items.remove(id);
		if (state) {
			items.add(id);
		}
		update(key, toList(items));
	}

	public void resetContext() {
		Object kept = module.preResetContext(this);
		state().clear();
		module.initialize(this);
		module.postResetContext(this, kept);
		save();
	}

	/**
	 * ANDs the selected filters: the given project ids (or, when null, the selected projects),
	 * assignees, components, fix versions, statuses, issue types and labels. A list that is empty
	 * or holds "-2" (all) adds nothing; "-1" stands for "field is EMPTY". The window keeps issues
	 * created by the end day that are due, updated or still open from the start day on.
	 */
	public String buildQueryStr(String[] projectIds, Date startDate, Date endDate) {
		List<String> clauses = new ArrayList<String>();
		List<String> projects = projectIds != null && projectIds.length > 0 ? Arrays.asList(projectIds)
				: items(selectedProjects());
		addClause(clauses, "project", projects);
		addClause(clauses, "assignee", items(selectedAssignees()));
		addClause(clauses, "component", items(selectedComponents()));
		List<String> versions = new ArrayList<String>();
		for (String id : items(selectedVersions())) {
			// versions are sent to the client as "V" + id
			versions.add(id.startsWith(VersionUtil.VERSION_ID_PREFIX) ? id.substring(1) : id);
		}
		addClause(clauses, "fixVersion", versions);
		addClause(clauses, "status", items(selectedStatus()));
		addClause(clauses, "issuetype", items(selectedIssueTypes()));
		addClause(clauses, "labels", items(selectedLabels()));

		SimpleDateFormat format = new SimpleDateFormat(ISSUE_DATE_SEARCH_FORMAT);
		if (endDate != null) {
			Calendar dayAfter = DateTimeUtil.newCalendar(endDate);
			dayAfter.add(Calendar.DAY_OF_MONTH, 1);
			clauses.add("created < " + quote(format.format(dayAfter.getTime())));
		}
		if (startDate != null) {
			String start = quote(format.format(startDate));
			clauses.add("(duedate >= " + start + " OR updated >= " + start + " OR resolution is EMPTY)");
		}
		return String.join(" AND ", clauses);
	}

	private static void addClause(List<String> clauses, String field, List<String> ids) {
		if (ids.isEmpty() || ids.contains(GanttConstants.ALL_ID)) {
			return;
		}
		List<String> values = new ArrayList<String>();
		List<String> parts = new ArrayList<String>();
		for (String id : ids) {
			if ("-1".equals(id)) {
				parts.add(field + " is EMPTY");
			} else {
				values.add(id.matches("\\d+") ? id : quote(id));
			}
		}
		if (!values.isEmpty()) {
			parts.add(0, field + " in (" + String.join(", ", values) + ")");
		}
		clauses.add(parts.size() == 1 ? parts.get(0) : "(" + String.join(" OR ", parts) + ")");
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public String selectedStatus() {
		return value(ContextLiteral.StatusId);
	}

	public String selectedIssueTypes() {
		return value(ContextLiteral.IssueTypeId);
	}

	public String getCustomFields() {
		return value(ContextLiteral.CustomFields);
	}

	public String moveColumns() {
		return value(ContextLiteral.MoveId);
	}

	public String getContextPropertyValue(ContextLiteral key, String defaultValue) {
		Object value = state().get(key.getProperty());
		if (value != null) {
			return value.toString();
		}
		return module.getDefaultValue(key, defaultValue);
	}

	public String getHiddenColumns() {
		return value(ContextLiteral.HiddenColumnId);
	}

	public String isShowFixedTask() {
		return value(ContextLiteral.ShowFixedTaskId);
	}

	public String isShowReleasedVersion() {
		return value(ContextLiteral.ShowReleasedVersionId);
	}

	public String selectedPresetView() {
		return value(ContextLiteral.PresetViewId);
	}

	public String selectedAssignees() {
		return value(ContextLiteral.AssigneeId);
	}

	public String selectedProjects() {
		return value(ContextLiteral.ProjectsId);
	}

	public String selectedComponents() {
		return value(ContextLiteral.ComponentId);
	}

	public String getDoneScope() {
		return value(ContextLiteral.DoneScope);
	}

	public String selectedVersions() {
		return value(ContextLiteral.VersionId);
	}

	/**
	 * CreationId holds the single-quoted map {'creationId':'issueId',...}.
	 */
	public String getIdByCreationId(String creationId) {
		String id = JsonUtil.getValueBykey(value(ContextLiteral.CreationId), creationId);
		return id.length() == 0 ? null : id;
	}

	public void procLockedChange(boolean locked) {
		update(ContextLiteral.LockedId, String.valueOf(locked));
	}

	public boolean isLocked() {
		return bool(ContextLiteral.LockedId);
	}

	public void procBaselineChange(boolean baseline) {
		update(ContextLiteral.BaselineId, String.valueOf(baseline));
	}

	public boolean isBaseline() {
		return bool(ContextLiteral.BaselineId);
	}

	public Map<Long, Timestamp> getCache() {
		return cache;
	}

	public void procSortingTypeChange(String sortingType) {
		update(ContextLiteral.SortingType, sortingType);
	}

	public String getSortingType() {
		return value(ContextLiteral.SortingType);
	}

	public void procAutoScrollingChange(boolean option) {
		update(ContextLiteral.AutoScrollingId, String.valueOf(option));
	}

	public boolean isAutoScrolling() {
		return bool(ContextLiteral.AutoScrollingId);
	}

	/**
	 * MoveId maps each column to its position; JsonUtil.sortKeyValues moves one column and shifts
	 * the ones in between. A column not yet in the map is first put at the end.
	 */
	public void procColumnMove(String id, String targetId, boolean ifAfter) {
		String columns = moveColumns();
		String target = JsonUtil.getValueBykey(columns, targetId);
		if (target.length() == 0) {
			return;
		}
		String current = JsonUtil.getValueBykey(columns, id);
		if (current.length() == 0) {
			current = String.valueOf(columns.split(",").length);
			columns = JsonUtil.keyValues(columns, id, current);
		}
		int from = Integer.parseInt(current);
		int to = Integer.parseInt(target);
		if (from < to && !ifAfter) {
			to--;
		} else if (from > to && ifAfter) {
			to++;
		}
		update(ContextLiteral.MoveId, JsonUtil.sortKeyValues(columns, id, String.valueOf(to)));
	}

	/** Toggles the project in the selected list. */
	public void procProjectsChange(String projectId) {
		change(ContextLiteral.ProjectsId, projectId, !items(selectedProjects()).contains(projectId));
	}

	public void procProjectsFilterChange(String projectId, boolean state) {
		change(ContextLiteral.ProjectsId, projectId, state);
	}

	/** An empty width means the automatic width. */
	public void procViewResize(String newWidth) {
		String width = newWidth == null ? "" : newWidth;
		setContextPropertyValue(ContextLiteral.AutoSpreadSheetWidth, String.valueOf(width.length() == 0));
		update(ContextLiteral.SpreadSheetViewWidth, width);
	}

	public String getSpreadSheetViewWidth() {
		return value(ContextLiteral.SpreadSheetViewWidth);
	}

	public boolean isAutoSpreadSheetViewWidth() {
		return getSpreadSheetViewWidth().length() == 0;
	}

	/**
	 * @param ids field ids separated by ';' or ','
	 * @param state "true" adds them to the shown custom fields, anything else removes them
	 */
	public void procCustomFields(String ids, String state) {
		List<String> items = items(getCustomFields());
		for (String id : ids.split("[;,]")) {
			if (id.length() > 0) {
				items.remove(id);
				if (Boolean.parseBoolean(state)) {
					items.add(id);
				}
			}
		}
		update(ContextLiteral.CustomFields, toList(items));
	}

	public void procAssigneesFilterSelect(String assigneeId) {
		select(ContextLiteral.AssigneeId, assigneeId);
	}

	public void procAssigneesFilterChange(String assigneeId, boolean state) {
		change(ContextLiteral.AssigneeId, assigneeId, state);
	}

	public void procComponentsFilterSelect(String componentId) {
		select(ContextLiteral.ComponentId, componentId);
	}

	public void procComponentsFilterChange(String componentId, boolean state) {
		change(ContextLiteral.ComponentId, componentId, state);
	}

	public void procVersionsFilterChange(String versionId, boolean state) {
		change(ContextLiteral.VersionId, versionId, state);
	}

	public void procVersionsFilterSelect(String versionId) {
		select(ContextLiteral.VersionId, versionId);
	}

	public void procShowReleasedVersionOptionChange(boolean state) {
		update(ContextLiteral.ShowReleasedVersionId, String.valueOf(state));
	}

	public void procShowFixedTaskOptionChange(boolean state) {
		update(ContextLiteral.ShowFixedTaskId, String.valueOf(state));
	}

	/** state true hides the column. */
	public void procHiddenChange(String item, boolean state) {
		change(ContextLiteral.HiddenColumnId, item, state);
	}

	public void procKeepConnection(String keepConnection) {
		update(ContextLiteral.KeepConnection, keepConnection);
	}

	public String getKeepConnection() {
		return value(ContextLiteral.KeepConnection);
	}

	public void procStatusFilterChange(String id, boolean state) {
		change(ContextLiteral.StatusId, id, state);
	}

	public void procStatusFilterSelect(String id) {
		select(ContextLiteral.StatusId, id);
	}

	public void procHighlightIdChange(String id) {
		update(ContextLiteral.HighlightId, id);
	}

	public void procExpandLevelChange(String expandLevel) {
		update(ContextLiteral.ExpandLevel, expandLevel);
	}

	public void procIssueTypesFilterSelect(String typeName) {
		select(ContextLiteral.IssueTypeId, typeName);
	}

	public void procIssueTypesChange(String typeName, boolean state) {
		change(ContextLiteral.IssueTypeId, typeName, state);
	}

	/** Changes memory only; a null value drops the property so the default applies again. */
	public void setContextPropertyValue(ContextLiteral key, String value) {
		if (value == null) {
			state().remove(key.getProperty());
		} else {
			state().put(key.getProperty(), value);
		}
	}

	public void procIndicationFilterChange(String indication, boolean state) {
		change(ContextLiteral.IndicationId, indication, state);
	}

	public String selectedIndication() {
		return value(ContextLiteral.IndicationId);
	}

	public void procLabelFilterChange(String label, boolean state) {
		change(ContextLiteral.LabelId, label, state);
	}

	public void procLabelFilterSelect(String label) {
		select(ContextLiteral.LabelId, label);
	}

	public String selectedLabels() {
		return value(ContextLiteral.LabelId);
	}

	/** -1 (no filter) when the stored id is not a number. */
	public long getNamedFilter() {
		try {
			return Long.parseLong(value(ContextLiteral.NamedFilter).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** No owner is stored with the filter id; the filter is run as the current user. */
	public IUserBean getFilterOwner() {
		return JiraUtil.getRemoteUser();
	}

	public void procAutoRefreshChange(boolean enable) {
		update(ContextLiteral.AutoRefresh, String.valueOf(enable));
	}

	public boolean isAutoRefresh() {
		return bool(ContextLiteral.AutoRefresh);
	}

	public void procShowProjects(String showProjects) {
		update(ContextLiteral.ShowProjects, showProjects);
	}

	public boolean isShowProjects() {
		return bool(ContextLiteral.ShowProjects);
	}

	public void procShowEmptyGroupBy(String groupBy, boolean isEnabled) {
		update(ContextLiteral.ShowEmptyGroupBy,
				JsonUtil.keyValues(getShowEmptyGroupBy(), groupBy, String.valueOf(isEnabled)));
	}

	public String getShowEmptyGroupBy() {
		return value(ContextLiteral.ShowEmptyGroupBy);
	}

	public String getSelectGroupBy() {
		return value(ContextLiteral.SelectGroupBy);
	}

	public void procSettingMode(String selectedMode) {
		update(ContextLiteral.SettingMode, selectedMode);
	}

	public boolean isSettingMode() {
		return bool(ContextLiteral.SettingMode);
	}

	/** Today shifted by the load start interval, at the beginning of the day. */
	public Calendar getLoadingStartTime() {
		Calendar calendar = shift(ContextLiteral.LoadStartInterval, getLoadStartInterval());
		DateTimeUtil.setBeginningDayTime(calendar);
		return calendar;
	}

	/** Today shifted by the load end interval, at the end of the day. */
	public Calendar getLoadingEndTime() {
		Calendar calendar = shift(ContextLiteral.LoadEndInterval, getLoadEndInterval());
		DateTimeUtil.toLoadingEndTime(calendar);
		return calendar;
	}

	/** An unreadable value falls back to the literal's default. */
	private static Matcher interval(ContextLiteral key, String text) {
		Matcher matcher = INTERVAL.matcher(text == null ? "" : text);
		if (!matcher.matches()) {
			matcher = INTERVAL.matcher(key.getDefaultValue());
			matcher.matches();
		}
		return matcher;
	}

	/** Units: d (or none) days, w weeks, m months, y years. */
	private static Calendar shift(ContextLiteral key, String text) {
		Matcher matcher = interval(key, text);
		int count = Integer.parseInt(matcher.group(1).replace("+", ""));
		int field;
		switch (matcher.group(2).toLowerCase()) {
		case "w":
			field = Calendar.WEEK_OF_YEAR;
			break;
		case "m":
			field = Calendar.MONTH;
			break;
		case "y":
			field = Calendar.YEAR;
			break;
		default:
			field = Calendar.DAY_OF_MONTH;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.add(field, count);
		return calendar;
	}

	/** Units: s (or none) seconds, m minutes, h hours, d days, w weeks. */
	private static int seconds(ContextLiteral key, String text) {
		Matcher matcher = interval(key, text);
		int count = Integer.parseInt(matcher.group(1).replace("+", ""));
		switch (matcher.group(2).toLowerCase()) {
		case "m":
			return count * 60;
		case "h":
			return count * 3600;
		case "d":
			return count * 86400;
		case "w":
			return count * 604800;
		default:
			return count;
		}
	}

	public void setLoadStartInterval(String startInterval) {
		update(ContextLiteral.LoadStartInterval, startInterval);
	}

	public String getLoadStartInterval() {
		return value(ContextLiteral.LoadStartInterval);
	}

	public void setLoadEndInterval(String endInterval) {
		update(ContextLiteral.LoadEndInterval, endInterval);
	}

	public String getLoadEndInterval() {
		return value(ContextLiteral.LoadEndInterval);
	}

	public String getRefreshInterval() {
		return value(ContextLiteral.RefreshInterval);
	}

	public int getRefreshIntervalInSeconds() {
		return seconds(ContextLiteral.RefreshInterval, getRefreshInterval());
	}

	public void procRefreshIntervalChange(String interval) {
		update(ContextLiteral.RefreshInterval, interval);
	}

	public void procOverloadTimeoutChange(String timeout) {
		update(ContextLiteral.OverloadTimeout, timeout);
	}

	public String getOverloadTimeout() {
		return value(ContextLiteral.OverloadTimeout);
	}

	public int getOverloadTimeoutInSeconds() {
		return seconds(ContextLiteral.OverloadTimeout, getOverloadTimeout());
	}

	public void procStartUpScrollToTodayChange(String value) {
		update(ContextLiteral.StartUpScrollToToday, value);
	}

	public boolean isStartUpScrollToToday() {
		return bool(ContextLiteral.StartUpScrollToToday);
	}

	public void procRefreshScrollToToday(String value) {
		update(ContextLiteral.RefreshScrollToToday, value);
	}

	public void setMaxNumberOfIssues(String loadingMaxNumberOfIssues) {
		update(ContextLiteral.MaxNumberOfIssues, loadingMaxNumberOfIssues);
	}

	public String getMaxNumberOfIssues() {
		return value(ContextLiteral.MaxNumberOfIssues);
	}

	public boolean isRefreshScrollToToday() {
		return bool(ContextLiteral.RefreshScrollToToday);
	}

	public String getGroupBy() {
		return value(ContextLiteral.GroupId);
	}

	public void procPresetViewChange(String presetViewSelectId) {
		update(ContextLiteral.PresetViewId, presetViewSelectId);
	}

	/**
	 * DefinedSortingOrder is a JSON array of entries, each an object with a "yid". A JSON object
	 * value replaces the entry with the same yid (or is appended); an array replaces them all.
	 */
	public void procDefinedSort(String value) {
		JSON json = JSONSerializer.toJSON(value);
		if (json instanceof JSONObject) {
			JSONObject entry = (JSONObject) json;
			JSONArray entries = new JSONArray();
			for (Object old : definedSorts()) {
				if (!(old instanceof JSONObject && entry.optString("yid").equals(((JSONObject) old).optString("yid")))) {
					entries.add(old);
				}
			}
			entries.add(entry);
			value = entries.toString();
		}
		update(ContextLiteral.DefinedSortingOrder, value);
	}

	/** The entry for yid as JSON text, or "" if there is none. */
	public String getDefinedSort(String yid) {
		for (Object entry : definedSorts()) {
			if (entry instanceof JSONObject && ((JSONObject) entry).optString("yid").equals(yid)) {
				return entry.toString();
			}
		}
		return "";
	}

	private JSONArray definedSorts() {
		JSON json = JSONSerializer.toJSON(value(ContextLiteral.DefinedSortingOrder));
		return json instanceof JSONArray ? (JSONArray) json : new JSONArray();
	}

	/** isSubTask is not kept: the map only links the creation id to the issue id. */
	public void procCreationId(String creationId, String issueId, boolean isSubTask) {
		update(ContextLiteral.CreationId, JsonUtil.keyValues(value(ContextLiteral.CreationId), creationId, issueId));
	}

	public void removeCreationId(String creationId) {
		update(ContextLiteral.CreationId, JsonUtil.removeValueBykey(value(ContextLiteral.CreationId), creationId));
	}

	public void setDefaultStandardIssueType(String issueType) {
		update(ContextLiteral.DefaultStandardIssueType, issueType);
	}

	public String getDefaultStandardIssueType() {
		return value(ContextLiteral.DefaultStandardIssueType);
	}

	public void setDefaultSubIssueType(String issueType) {
		update(ContextLiteral.DefaultSubIssueType, issueType);
	}

	public String getDefaultSubIssueType() {
		return value(ContextLiteral.DefaultSubIssueType);
	}

	/**
	 * Written by hand rather than with JSONObject, which would turn text values such as
	 * "{'Name':'180'}" or "[]" into nested JSON. Type 1 literals are written as booleans and type 2
	 * as numbers; everything else as strings.
	 */
	public String toJsonString() {
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, Object> entry : state().entrySet()) {
			if (json.length() > 1) {
				json.append(',');
			}
			json.append(JSONUtils.quote(entry.getKey())).append(':')
					.append(toJsonValue(entry.getKey(), entry.getValue()));
		}
		return json.append('}').toString();
	}

	private static String toJsonValue(String property, Object value) {
		if (!(value instanceof String)) {
			return value.toString();
		}
		String text = (String) value;
		ContextLiteral literal = ContextLiteral.valueOfProperty(property);
		if (literal != null && literal.getType() == BOOL && ("true".equals(text) || "false".equals(text))) {
			return text;
		}
		if (literal != null && literal.getType() == INT && text.matches("-?\\d+")) {
			return text;
		}
		return JSONUtils.quote(text);
	}
}
