/*
 * Lists the persisted chart-view settings, pairing each stored property key with an IStateManager
 * type code and a default string. Defaults are fixed at construction except for StatusId and
 * DateFormat, whose overrides fetch them from the GanttStateStore of the current thread's
 * GanttAppContext on every call. valueOfProperty maps a key back to its constant by scanning all
 * constants in declaration order.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.store.GanttStateStore;

/**
 * Each constant maps a stored property name to a type code and a default string. Every BOOL
 * entry defaults to "true" or "false", and every INT entry has a numeric string default.
 */
public enum ContextLiteral {

	/**
	 * With a null property this constant is never returned by valueOfProperty, because a non-null
	 * key never equals null; its default is null too.
	 */
	None(null, IStateManager.STRING,null),

	AssigneeId("assignees", IStateManager.STRING, ""), 

	/**
	 * Defaults to GanttConstants.ALL_ID, "-2", the same default shared by VersionId, IssueTypeId,
	 * LabelId, ProjectsId and IndicationId.
	 */
	ComponentId("components", IStateManager.STRING, GanttConstants.ALL_ID), 

	VersionId("versions", IStateManager.STRING, GanttConstants.ALL_ID), 

	/**
	 * The default comes from the GanttStateStore of the calling thread's context, on each call.
	 */
	StatusId("status", IStateManager.STRING, null) {
		// Calling this creates the thread's GanttAppContext and its GanttStateStore if they do not
		// exist yet, since both getters create on first use; the null passed to the constructor is
		// never returned here.
		public String getDefaultValue() {
			return GanttAppContext.getInstance().getGanttStateStore().getDefaultStatusId();
		}
	},

	WidthId("widthColumns", IStateManager.STRING, IStateManager.DEFAULT_COLUMNS_WIDTH),

	MoveId("moveColumns", IStateManager.STRING, IStateManager.DATA_INDEX),

	SortId("sortColumns", IStateManager.STRING, IStateManager.DEFAULT_COLUMNS_SORT), 

	IssueTypeId("issueTypes", IStateManager.STRING, GanttConstants.ALL_ID), 

	HiddenColumnId("hiddenColumns", IStateManager.STRING, ""), 

	ShowReleasedVersionId("showReleasedVersion", IStateManager.BOOL, "false"), 

	LabelId("labels", IStateManager.STRING, GanttConstants.ALL_ID), 

	AutoScrollingId("autoScrolling", IStateManager.BOOL, "false"), 

	LockedId("locked", IStateManager.BOOL, "false"), 

	GroupId("currentGroupBy", IStateManager.STRING, GanttConstants.GROUP_VERSIONS_ID),

	ProjectsId("projects", IStateManager.STRING, GanttConstants.ALL_ID), 

	PresetViewId("presetView", IStateManager.STRING,
			GanttConstants.DEFAULT_PRESET), 

	BaselineId("baseline", IStateManager.BOOL, "false"), 

	SortingType("sortingType", IStateManager.STRING, GanttConstants.DEFINED_SORT_TYPE), 

	AutoRefresh("autoRefresh", IStateManager.BOOL, "false"),

	RefreshInterval("refreshInterval", IStateManager.STRING, IStateManager.DEFAULT_REFRESH_INTERVAL), 

	ShowEmptyGroupBy("showEmptyGroupBy", IStateManager.STRING, GanttStateStore.DEFAULT_SHOW_GROUPBY),

	SettingMode("settingMode", IStateManager.BOOL, "false"), 

	ExpandLevel("expandLevel", IStateManager.STRING, IStateManager.DEFAULT_EXPAND_LEVEL), 

	StartUpScrollToToday("startUpScrollToToday", IStateManager.BOOL, "false"), 

	OverloadTimeout("overloadTimeout", IStateManager.STRING, IStateManager.DEFAULT_OVERLOAD_TIMEOUT), 

	RefreshScrollToToday("refreshScrollToToday", IStateManager.BOOL, "false"), 

	LoadStartInterval("loadStartInterval", IStateManager.STRING, IStateManager.DEFAULT_START_INTERVAL), 

	LoadEndInterval("loadEndInterval", IStateManager.STRING, IStateManager.DEFAULT_END_INTERVAL), 
	
	DefinedSortingOrder("definedSortingOrder", IStateManager.STRING, "[]"), 

	/**
	 * Typed STRING although the value is numeric: fetchGanttData reads it through
	 * IStateManager.getMaxNumberOfIssues and parses it with Integer.parseInt, so a non-numeric
	 * stored value makes that load fail.
	 */
	MaxNumberOfIssues("maxNumberOfIssues", IStateManager.STRING, IStateManager.DEFAULT_MAX_NUMBER),
	
	KeepConnection("keepConnection", IStateManager.BOOL, "true"),	
	
	ConsistenceChecking("consistenceChecking", IStateManager.STRING, GanttStateStore.DEFAULT_CHECKER_RULE),

	CreationId("creationId", IStateManager.STRING, ""), 

	HighlightId("highlightId", IStateManager.STRING, "-1"), 

	IndicationId("indications", IStateManager.STRING, GanttConstants.ALL_ID), 

	DefaultStandardIssueType("defaultStandardIssueType", IStateManager.STRING, ""), 

	DefaultSubIssueType("defaultSubIssueType", IStateManager.STRING, ""), 

	ShowFixedTaskId("showFixedTask", IStateManager.BOOL, "false"), 
	
	ConsistenceColor("consistenceColor", IStateManager.STRING, GanttStateStore.DEFAULT_CHECKER_COLOR),

	SpreadSheetViewWidth("spreadSheetViewWidth", IStateManager.STRING, ""), 

	ShowProjects("showProjects", IStateManager.BOOL, "true"), 

	CustomFields("customFields", IStateManager.STRING, ""), 

	/**
	 * One of four INT entries, with LinkOption, NamedFilter and WorkloadOption; their defaults are
	 * still the strings "0" or "-1", not ints.
	 */
	DisplayOption("displayOption", IStateManager.INT, "0"), 

	LinkOption("linkOption", IStateManager.INT, "0"), 

	AutoSpreadSheetWidth("autoSpreadSheetWidth", IStateManager.BOOL, "true"), 

	/**
	 * Like StatusId, this is read from the calling thread's context on each call.
	 */
	DateFormat("dateFormat", IStateManager.STRING, null) {
		public String getDefaultValue() {
			return GanttAppContext.getInstance().getGanttStateStore().getDefaultDateFormat();
		}
	},

	AutoPrintAndClose("autoPrintAndClose", IStateManager.BOOL, "true"), 

	HideToolbar("hideToolbar", IStateManager.BOOL, "false"), 

	/**
	 * fetchGanttData uses a saved filter only when IStateManager.getNamedFilter returns zero or
	 * more, so a value of -1 like this default selects the built query instead.
	 */
	NamedFilter("namedFilter", IStateManager.INT, "-1"), 

	SelectGroupBy("selectGroupBy", IStateManager.STRING, ""), 

	DoneScope("doneScope", IStateManager.STRING, IStateManager.DONE_SCOPE_LOCAL), 

	WorkloadOption("workloadOption", IStateManager.INT, "-1");

	/**
	 * The three fields are assigned once in the constructor and have no setters, so each
	 * constant's values do not change after class loading.
	 */
	private String defaultValue;

	private int type;

	private String property;

	ContextLiteral(String property, int type, String defaultValue) {
		this.defaultValue = defaultValue;
		this.property = property;
		this.type = type;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getProperty() {
		return property;
	}

	public int getType() {
		return type;
	}

	/**
	 * Compares keys with equals, so matching is case-sensitive: "locked" returns LockedId, while
	 * "Locked", null or an unknown key returns null. values() is called on each lookup and the
	 * first match in declaration order wins.
	 */
	public static ContextLiteral valueOfProperty(String property) {
		if (property != null) {
			for (ContextLiteral literal : ContextLiteral.values()) {
				if (property.equals(literal.getProperty())) {
					return literal;
				}
			}
		}
		return null;
	}

}
