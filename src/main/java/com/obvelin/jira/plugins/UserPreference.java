/*
 * Keeps one user's Gantt chart preferences, read from and written to a property bean under a fixed
 * entry name, keyed by the user key. The constructor loads stored values over the field defaults.
 * Most setters only change fields and save() persists them; setCacheEnabled, setGroupCalendar and
 * updateCalendar save at once. save(Module, Properties) applies submitted form values, persists
 * them, then pushes them into the module's state manager, while toJson(Module) pulls runtime
 * values back from that state manager before serializing. The personal working calendar is built
 * from stored strings, with gaps filled from a group calendar looked up by id.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.api.IPropertyBean;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.util.JiraUtil;
import com.obvelin.jira.workingday.WorkingDayHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.sf.json.JSONObject;

public class UserPreference {
	/**
	 * Entry name for the property bean, used by both the constructor and save().
	 */
	public static final String USER_GANTT_PREFERENCE = "jgcp-user-preference";

	/**
	 * Enum values are stored as ordinals in int fields, so reordering the constants changes what
	 * stored numbers mean.
	 */
	public enum ChartDisplayOption {
		SpreadsheetAndDiagram, Spreadsheet, Diagram
	}

	public enum OpenLinkOption {
		Dialog, SameWindow, Tab, NewWindow
	}

	public enum WorkloadOption {
		None, Spent, Estimation, Undefine
	}

	private boolean autoRefresh = false;
	private boolean cacheEnabled = true;
	/**
	 * Start and end of the load interval as relative strings. save() does not write them; they are
	 * set from form properties or the state manager and only reach JSON.
	 */
	private String startTime = "-4w";
	private String endTime = "4w";
	private String refreshInterval = "5m";
	private boolean hideToolbar = false;
	private int chartDisplayOption = ChartDisplayOption.SpreadsheetAndDiagram
			.ordinal();
	private int openLinkOption = OpenLinkOption.Dialog.ordinal();
	/**
	 * Default is the ordinal of Undefine, which is 3.
	 */
	private int workloadOption = WorkloadOption.Undefine.ordinal();
	private String spreadSheetWidth = "";
	private boolean autoSpreadSheetWidth = false;
	/**
	 * Stays null until load() finds stored data or a calendar method creates it. While it is null,
	 * save() writes no calendar keys.
	 */
	private WorkingCalendar calendar;
	/**
	 * Blank means the configured current calendar, which getGroupCalendar() fills in lazily.
	 */
	private String groupCalendar = "";
	/**
	 * Null until load(), which falls back to the configured date format.
	 */
	private String dateFormat;
	private boolean autoPrintAndClose = true;
	private boolean settingMode = false;
	private boolean startUpScrollToToday = false;
	private boolean refreshScrollToToday = false;
	private String overloadTimeout = "5m";
	private String maxNumberOfIssues = "100";
	private String defaultStandardIssueType = "";
	private String defaultSubIssueType = "";

	private GanttConfiguration config;
	private IPropertyBean userPref;
	private String userName;

	/* package */UserPreference(String userKey) {
		// Fetched first because getGroupCalendar() and getDefaultDateFormat() read it later.
		config = GanttAppContext.getInstance().getConfiguration();

		this.userName = userKey;
		if (userPref == null) {
			userPref = JiraUtil.getPropertyBean(USER_GANTT_PREFERENCE, 100l);
		}
		// With no stored map, every field keeps its initializer and only dateFormat is filled from
		// configuration.
		load();
	}

	public boolean isAutoRefresh() {
		return autoRefresh;
	}

	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
		// Persists at once. Within save(Module, Properties) this causes an extra save before the
		// final one.
		save();
	}

	public String getRefreshInterval() {
		return refreshInterval;
	}

	public void setRefreshInterval(String refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	public boolean isAutoPrintAndClose() {
		return autoPrintAndClose;
	}

	public void setAutoPrintAndClose(boolean autoPrintAndClose) {
		this.autoPrintAndClose = autoPrintAndClose;
	}

	public boolean isSettingMode() {
		return settingMode;
	}

	public void setSettingMode(boolean settingMode) {
		this.settingMode = settingMode;
	}

	public boolean isStartUpScrollToToday() {
		return startUpScrollToToday;
	}

	public String getMaxNumberOfIssues() {
		return maxNumberOfIssues;
	}

	public void setMaxNumberOfIssues(String maxNumberOfIssues) {
		this.maxNumberOfIssues = maxNumberOfIssues;
	}

	public String getDefaultStandardIssueType() {
		return defaultStandardIssueType;
	}

	public void setDefaultStandardIssueType(String defaultStandardIssueType) {
		this.defaultStandardIssueType = defaultStandardIssueType;
	}

	public String getDefaultSubIssueType() {
		return defaultSubIssueType;
	}

	public void setDefaultSubIssueType(String defaultSubIssueType) {
		this.defaultSubIssueType = defaultSubIssueType;
	}

	public void setStartUpScrollToToday(boolean startUpScrollToToday) {
		this.startUpScrollToToday = startUpScrollToToday;
	}

	public boolean isRefreshScrollToToday() {
		return refreshScrollToToday;
	}

	public void setRefreshScrollToToday(boolean refreshScrollToToday) {
		this.refreshScrollToToday = refreshScrollToToday;
	}

	public String getOverloadTimeout() {
		return overloadTimeout;
	}

	public void setOverloadTimeout(String overloadTimeout) {
		this.overloadTimeout = overloadTimeout;
	}

	public boolean isHideToolbar() {
		return hideToolbar;
	}

	public void setHideToolbar(boolean hideToolbar) {
		this.hideToolbar = hideToolbar;
	}

	public int getChartDisplayOption() {
		return chartDisplayOption;
	}

	public void setChartDisplayOption(int chartDisplayOption) {
		this.chartDisplayOption = chartDisplayOption;
	}

	public int getOpenLinkOption() {
		return openLinkOption;
	}

	public void setOpenLinkOption(int openLinkOption) {
		this.openLinkOption = openLinkOption;
	}

	public int getWorkloadOption() {
		return workloadOption;
	}

	public void setWorkloadOption(int workloadOption) {
		this.workloadOption = workloadOption;
	}

	public String getSpreadSheetWidth() {
		return spreadSheetWidth;
	}

	public void setSpreadSheetWidth(String spreadSheetWidth) {
		this.spreadSheetWidth = spreadSheetWidth;
	}

	public boolean isAutoSpreadSheetWidth() {
		return autoSpreadSheetWidth;
	}

	public void setAutoSpreadSheetWidth(boolean autoSpreadSheetWidth) {
		this.autoSpreadSheetWidth = autoSpreadSheetWidth;
	}

	public String getGroupCalendar() {
		// Null or whitespace-only values, e.g. "  ", are replaced by the configured current
		// calendar id. The result is kept in the field, so the next save() stores it.
		if (groupCalendar == null || groupCalendar.trim().length() == 0) {
			groupCalendar = config.getCurrentCalendar();
		}
		return groupCalendar;
	}

	public void setGroupCalendar(String calendarId) {
		// Writes only when the id changes, so setting the same id twice saves once. A null id over
		// a null field still saves.
		if (groupCalendar == null || !groupCalendar.equals(calendarId)) {
			groupCalendar = calendarId;
			save();
		}
	}

	public WorkingCalendar getResolvedCalendar() {
		// With no personal calendar, the group calendar found by id is returned without being kept
		// in a field, so each call repeats the lookup.
		if (calendar == null) {
			String groupCalendarId = getGroupCalendar();
			WorkingCalendar groupCalendar = WorkingDayHelper.getWorkingCalendarById(groupCalendarId);
			if(groupCalendar != null) {
				return groupCalendar;
			}
		}
		if (calendar == null) {
			// Reached only when the lookup found nothing. The empty-named calendar is then stored,
			// so later calls return it and stop consulting the group calendar.
			calendar = new WorkingCalendar("");
		}
		return getCalendar();
	}

	public WorkingCalendar getCalendar() {
		return calendar;
	}

	public void setCalendar(WorkingCalendar calendar) {
		this.calendar = calendar;
	}

	public void load() {
		// The stored map is keyed by the user key given to the constructor.
		Map<String, Object> map = userPref.getMapFromXml(userName);
		if (map != null && map.size() > 0) {
			// When the map is non-empty, "ht", "co" and "lo" must be present: casting a missing
			// value to a primitive fails on unboxing.
			hideToolbar = (Boolean) map.get("ht");
			chartDisplayOption = (Integer) map.get("co");
			openLinkOption = (Integer) map.get("lo");

			Object obj = map.get("wo");
			// A map without "wo" keeps the current workload option, Undefine by default.
			if (obj != null) {
				workloadOption = (Integer) map.get("wo");
			}

			if(map.containsKey("cached")) {
				this.cacheEnabled = (Boolean) map.get("cached");
			}
			// May become null; getGroupCalendar() treats null like blank.
			groupCalendar = (String) map.get("gc");
			String workingDays = (String) map.get("wd");
			String nonWorkingDays = (String) map.get("nwd");

			String weekends = (String) map.get("ws");
			String dailySchedule = (String) map.get("ds");
			String nonWorkingColor = (String) map.get("nwc");

			if (calendar == null) {
				// A calendar created here takes the user key as its id.
				calendar = new WorkingCalendar(userName);
			}
			calendar.setNonWorkingDays(nonWorkingDays);
			calendar.setWorkingDays(workingDays);

			calendar.setWeekendString(weekends);
			calendar.setDailyScheduleString(dailySchedule);
			calendar.setNonworkingColor(nonWorkingColor);
			// Handle if getParentId is null
			String pid = (String) map.get("pid");
			// Without "pid", the calendar keeps whatever parent id it already had.
			if (pid != null) {
				calendar.setParentId(pid);
			}

			Boolean wsInh = (Boolean) map.get("wsInh");
			if (wsInh != null) {
				calendar.setWeekendInherit(wsInh);
			}

			Boolean dailyInh = (Boolean) map.get("dailyInh");
			if (dailyInh != null) {
				calendar.setDailyInherit(dailyInh);
			}

			// May be null here; the check after the block fills it from configuration.
			dateFormat = (String) map.get("df");

			// Default is true
			Boolean apc = (Boolean) map.get("apc");
			if (apc == null) {
				apc = Boolean.TRUE;
			}
			autoPrintAndClose = apc;
		}
		// Runs whether or not a map was found, so dateFormat is non-null whenever configuration
		// supplies a format.
		if (dateFormat == null) {
			dateFormat = GanttAppContext.getInstance().getConfiguration()
					.getDateFormat();
		}
	}

	public void save() {
		// Short keys here must match those load() reads. Several entries written here, such as
		// "ot" and "mnoi", are not read back by load().
		Map<String, Object> prop = new HashMap<String, Object>();
		prop.put("ht", hideToolbar);
		prop.put("co", chartDisplayOption);
		prop.put("lo", openLinkOption);
		prop.put("wo", workloadOption);
		prop.put("gc", groupCalendar);

		// Calendar keys are written only when a personal calendar exists. Otherwise the stored map
		// has no "wd", "ws" and similar entries.
		if (calendar != null) {
			prop.put("wd", calendar.toWorkingDayString());
			prop.put("nwd", calendar.toNonWorkingDayString());

			prop.put("ws", calendar.toWeekendString());
			prop.put("ds", calendar.toDailyScheduleString());
			prop.put("nwc", calendar.getNonworkingColor());
			prop.put("pid", calendar.getParentId());
			prop.put("wsInh", calendar.isWeekendInherit());
			prop.put("dailyInh", calendar.isDailyInherit());
		}
		prop.put("df", dateFormat);
		prop.put("apc", autoPrintAndClose);

		prop.put("ot", overloadTimeout);
		prop.put("sustt", startUpScrollToToday);
		prop.put("mnoi", maxNumberOfIssues);

		prop.put("rstt", refreshScrollToToday);
		prop.put("cached", cacheEnabled);

		prop.put("dit", defaultStandardIssueType);
		prop.put("dsit", defaultSubIssueType);

		userPref.setMapAsXml(userName, prop);

		// Writes the same map again through a bean obtained anew for the same entry name.
		IPropertyBean bean = JiraUtil.getPropertyBean(USER_GANTT_PREFERENCE, 100l);
		bean.setMapAsXml(userName, prop);

		// Tells the application context that this user's calendar may have changed.
		GanttAppContext.getInstance().updateCalendar(userName);
	}

	public void save(Module module, Properties p) {
		// This local shadows the field and is applied through setDateFormat below.
		String dateFormat = p.getProperty("dateFormat");

		setRefreshInterval(p.getProperty("refreshInterval"));
		// Integer.parseInt throws NumberFormatException on a missing or non-numeric value, leaving
		// refreshInterval already changed and nothing persisted yet.
		setChartDisplayOption(Integer.parseInt(p.getProperty("displayOption")));
		setOpenLinkOption(Integer.parseInt(p.getProperty("linkOption")));
		setWorkloadOption(Integer.parseInt(p.getProperty("workloadOption")));
		// Boolean.valueOf treats a missing property as false, so an absent checkbox value turns
		// the option off.
		setHideToolbar(Boolean.valueOf(p.getProperty("HideToolbar")));
		setDateFormat(dateFormat);
		setAutoSpreadSheetWidth(Boolean.valueOf(p.getProperty("autoSpreadSheetWidth")));
		// Auto width clears any stored width to "", so the view-resize call below receives an
		// empty string.
		if(!autoSpreadSheetWidth)
			setSpreadSheetWidth(p.getProperty("spreadSheetViewWidth"));
		else{
			setSpreadSheetWidth("");
		}
		setAutoRefresh(Boolean.valueOf(p.getProperty("autoRefresh")));
		setAutoPrintAndClose(Boolean.valueOf(p.getProperty("autoPrintAndClose")));
		setSettingMode(Boolean.valueOf(p.getProperty("settingMode")));
		this.startTime = p.getProperty("loadStartInterval");
		this.endTime = p.getProperty("loadEndInterval");
		// setCacheEnabled saves immediately, before the remaining fields are applied.
		setCacheEnabled(Boolean.valueOf(p.getProperty("cacheEnabled")));
		setOverloadTimeout(p.getProperty("overloadTimeout"));
		setStartUpScrollToToday(Boolean.valueOf(p.getProperty("startUpScrollToToday")));
		setMaxNumberOfIssues(p.getProperty("maxNumberOfIssues"));
		setRefreshScrollToToday(Boolean.valueOf(p.getProperty("refreshScrollToToday")));
		setDefaultStandardIssueType(p.getProperty("defaultStandardIssueType"));
		setDefaultSubIssueType(p.getProperty("defaultSubIssueType"));
		save();

		// Pushed only after the full save. Booleans go as strings through concatenation, e.g.
		// settingMode false becomes "false".
		IStateManager stateManager = module.getStateManager();
		stateManager.setLoadStartInterval(this.startTime);
		stateManager.setLoadEndInterval(this.endTime);
		stateManager.procAutoRefreshChange(autoRefresh);
		stateManager.procRefreshIntervalChange(refreshInterval);
		stateManager.procSettingMode(settingMode + "");
		stateManager.procViewResize(this.spreadSheetWidth);
		stateManager.procOverloadTimeoutChange(this.overloadTimeout);
		stateManager.procStartUpScrollToTodayChange(this.startUpScrollToToday + "");
		stateManager.setMaxNumberOfIssues(this.maxNumberOfIssues);
		stateManager.procRefreshScrollToToday(this.refreshScrollToToday + "");
		stateManager.setDefaultStandardIssueType(this.defaultStandardIssueType);
		stateManager.setDefaultSubIssueType(this.defaultSubIssueType);		
	}

	public void resetGeneralConfig() {
		// Restores the field initializers, except that autoSpreadSheetWidth becomes true instead
		// of false and dateFormat comes from configuration. Cache, auto refresh, setting mode,
		// refresh interval, width and calendars are left unchanged.
		startTime = "-4w";
		endTime = "4w";
		hideToolbar = false;
		chartDisplayOption = ChartDisplayOption.SpreadsheetAndDiagram
				.ordinal();
		openLinkOption = OpenLinkOption.Dialog.ordinal();
		workloadOption = WorkloadOption.Undefine.ordinal();
		this.dateFormat = getDefaultDateFormat();
		this.autoPrintAndClose = true;
		this.autoSpreadSheetWidth = true;
		this.overloadTimeout = "5m";
		this.maxNumberOfIssues = "100";
		this.startUpScrollToToday = false;
		this.refreshScrollToToday = false;
		this.defaultStandardIssueType = "";
		this.defaultSubIssueType = "";
		save();
	}

	public void resetGeneralConfig(Module module) {
		// Resets and saves first. The runtime fields set after this line are not persisted, and
		// the state manager gets default literals instead of field values.
		resetGeneralConfig();
		autoRefresh = false;
		settingMode = Boolean.valueOf(ContextLiteral.SettingMode.getDefaultValue());
		refreshInterval = ContextLiteral.RefreshInterval.getDefaultValue();
		
		IStateManager stateManager = module.getStateManager();
		stateManager.procAutoRefreshChange(false);
		stateManager.procRefreshIntervalChange(ContextLiteral.RefreshInterval.getDefaultValue());
		stateManager.procOverloadTimeoutChange(ContextLiteral.OverloadTimeout.getDefaultValue());
		stateManager.procStartUpScrollToTodayChange(ContextLiteral.StartUpScrollToToday.getDefaultValue());
		stateManager.procRefreshScrollToToday(ContextLiteral.RefreshScrollToToday.getDefaultValue());
		stateManager.procViewResize(ContextLiteral.SpreadSheetViewWidth.getDefaultValue());
		
		// Load interval fields take the literal defaults, which may differ from the "-4w" and "4w"
		// written by the reset above.
		this.startTime = ContextLiteral.LoadStartInterval.getDefaultValue();
		this.endTime = ContextLiteral.LoadEndInterval.getDefaultValue();

		stateManager.setLoadStartInterval(ContextLiteral.LoadStartInterval.getDefaultValue());
		stateManager.setLoadEndInterval(ContextLiteral.LoadEndInterval.getDefaultValue());
		stateManager.setMaxNumberOfIssues(ContextLiteral.MaxNumberOfIssues.getDefaultValue());
		stateManager.setDefaultStandardIssueType(ContextLiteral.DefaultStandardIssueType.getDefaultValue());
		stateManager.setDefaultSubIssueType(ContextLiteral.DefaultSubIssueType.getDefaultValue());
		
	}

	public String toJson() {
		// JSON names differ from storage keys, e.g. hideToolbar is "toolbar" here and "ht" in
		// storage. Calendar data, group calendar and user name are not included.
		JSONObject obj = new JSONObject();
		obj.put("start", startTime);
		obj.put("end", endTime);
		obj.put("autoRefresh", autoRefresh);
		obj.put("cacheEnabled", cacheEnabled);
		obj.put("refreshInterval", refreshInterval);

		obj.put("toolbar", hideToolbar);
		obj.put("display", chartDisplayOption);
		obj.put("link", openLinkOption);
		obj.put("workloadOption", workloadOption);
		obj.put("dateFormat", dateFormat);
		obj.put("autoPrintAndClose", autoPrintAndClose);
		obj.put("settingMode", settingMode);

		obj.put("overloadTimeout", overloadTimeout);
		obj.put("startUpScrollToToday", startUpScrollToToday);
		obj.put("refreshScrollToToday", refreshScrollToToday);
		obj.put("maxNumberOfIssues", maxNumberOfIssues);

		obj.put("autoSpreadSheetWidth", autoSpreadSheetWidth);
		obj.put("spreadSheetWidth", spreadSheetWidth);
		
		obj.put("defaultStandardIssueType", defaultStandardIssueType);
		obj.put("defaultSubIssueType", defaultSubIssueType);
		return obj.toString();
	}
	
	public String toJson(Module module) {
		// Overwrites this object's fields with the state manager's current values without saving,
		// so later save() calls persist those values where save() writes them.
		IStateManager stateManager = module.getStateManager();
		
		//Update field data from state manager
		this.startTime = stateManager.getLoadStartInterval();
		this.endTime = stateManager.getLoadEndInterval();
		autoRefresh = stateManager.isAutoRefresh();
		settingMode = stateManager.isSettingMode();

		refreshInterval = stateManager.getRefreshInterval();
		overloadTimeout = stateManager.getOverloadTimeout();
		startUpScrollToToday = stateManager.isStartUpScrollToToday();
		refreshScrollToToday = stateManager.isRefreshScrollToToday();
		maxNumberOfIssues = stateManager.getMaxNumberOfIssues();

		autoSpreadSheetWidth = stateManager.isAutoSpreadSheetViewWidth();
		spreadSheetWidth = stateManager.getSpreadSheetViewWidth();
		
		defaultStandardIssueType = stateManager.getDefaultStandardIssueType();
		defaultSubIssueType  = stateManager.getDefaultSubIssueType();		
		
		return toJson();
	}

	public String getDefaultDateFormat() {
		return config.getDateFormat();
	}

	public String getDateFormat() {
		return this.dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getUserName() {
		return userName;
	}

	public void updateCalendar(String workingDays, String nonWorkingDays,
			String nonWorkingColor, String weekends, String weekendInherit,
			String dailyScheduleString, String dailyInherit, String parentId) {
		// A blank or null inherit flag or parent id leaves the existing calendar value unchanged.
		// Non-blank flags go through Boolean.parseBoolean, so "yes" becomes false.
		if (calendar == null) {
			calendar = new WorkingCalendar(userName);
		}

		if (weekendInherit != null && weekendInherit.trim().length() > 0) {
			calendar.setWeekendInherit(Boolean.parseBoolean(weekendInherit));
		}

		if (dailyInherit != null && dailyInherit.trim().length() > 0) {
			calendar.setDailyInherit(Boolean.parseBoolean(dailyInherit));
		}

		if (parentId != null && parentId.trim().length() > 0) {
			calendar.setParentId(parentId);
		}

		// Delegates the day, weekend, schedule and colour handling, which ends in save().
		updateCalendar(workingDays, nonWorkingDays, nonWorkingColor, weekends,
				dailyScheduleString);
	}

	public void updateCalendar(String workingDays, String nonWorkingDays,
			String nonWorkingColor, String weekends, String dailyScheduleString) {
		if (calendar == null) {
			calendar = new WorkingCalendar(userName);
		}
		// Working and non-working days are applied as given, even when null or blank, with no
		// group fallback.
		calendar.setWorkingDays(workingDays);
		calendar.setNonWorkingDays(nonWorkingDays);

		// The group calendar is taken from the calendar's parent id, or from the preference's
		// group calendar id when the calendar has none.
		String groupCalendarId = calendar.getParentId();
		if (groupCalendarId == null) {
			groupCalendarId = getGroupCalendar();
		}
		WorkingCalendar groupCalendar = WorkingDayHelper.getWorkingCalendarById(groupCalendarId);
		if(groupCalendar == null) {
			// An unknown id falls back to a default-constructed calendar, which still supplies
			// fallback strings.
			groupCalendar = new WorkingCalendar();
		}

		// Blank arguments are filled from the group calendar. For example, weekends "" takes the
		// group calendar's weekend string, while a non-blank value overrides it.
		if (weekends == null || weekends.trim().length() == 0) {
			weekends = groupCalendar.toWeekendString();
		}
		calendar.setWeekendString(weekends);

		if (dailyScheduleString == null
				|| dailyScheduleString.trim().length() == 0) {
			dailyScheduleString = groupCalendar.toDailyScheduleString();
		}
		calendar.setDailyScheduleString(dailyScheduleString);

		if (nonWorkingColor == null || nonWorkingColor.trim().length() == 0) {
			nonWorkingColor = groupCalendar.getNonworkingColor();
		}
		calendar.setNonworkingColor(nonWorkingColor);
		// Persists the updated calendar and notifies the application context through save().
		save();
	}
}
