package com.obvelin.jira.plugins;

import com.obvelin.jira.store.GanttStateStore;

/**
 * Each constant maps a stored property name to a type code and a default string. Every type 1
 * entry defaults to "true" or "false", and every type 2 entry has a numeric string default.
 */
public enum ContextLiteral {

	None(null, 0,null),

	AssigneeId("assignees", 0, ""), 

	ComponentId("components", 0, GanttConstants.ALL_ID), 

	VersionId("versions", 0, GanttConstants.ALL_ID), 

	/**
	 * The default comes from the GanttStateStore of the calling thread's context, on each call.
	 */
	StatusId("status", 0, null) {
		public String getDefaultValue() {
			return GanttAppContext.getInstance().getGanttStateStore().getDefaultStatusId();
		}
	},

	WidthId("widthColumns", 0, IStateManager.DEFAULT_COLUMNS_WIDTH),

	/**
	 * Maps each column name to its position, from 0 to 16. Adding a column means extending this
	 * sequence.
	 */
	MoveId("moveColumns", 0, IStateManager.DATA_INDEX),

	SortId("sortColumns", 0, IStateManager.DEFAULT_COLUMNS_SORT), 

	IssueTypeId("issueTypes", 0, GanttConstants.ALL_ID), 

	HiddenColumnId("hiddenColumns", 0, ""), 

	ShowReleasedVersionId("showReleasedVersion", 1, "false"), 

	LabelId("labels", 0, GanttConstants.ALL_ID), 

	AutoScrollingId("autoScrolling", 1, "false"), 

	LockedId("locked", 1, "false"), 

	GroupId("currentGroupBy", 0, GanttConstants.GROUP_VERSIONS_ID),

	ProjectsId("projects", 0, GanttConstants.ALL_ID), 

	PresetViewId("presetView", 0,
			GanttConstants.DEFAULT_PRESET), 

	BaselineId("baseline", 1, "false"), 

	SortingType("sortingType", 0, GanttConstants.DEFINED_SORT_TYPE), 

	AutoRefresh("autoRefresh", 1, "false"),

	RefreshInterval("refreshInterval", 0, IStateManager.DEFAULT_REFRESH_INTERVAL), 

	ShowEmptyGroupBy("showEmptyGroupBy", 0, GanttStateStore.DEFAULT_SHOW_GROUPBY),

	SettingMode("settingMode", 1, "false"), 

	ExpandLevel("expandLevel", 0, IStateManager.DEFAULT_EXPAND_LEVEL), 

	StartUpScrollToToday("startUpScrollToToday", 1, "false"), 

	OverloadTimeout("overloadTimeout", 0, IStateManager.DEFAULT_OVERLOAD_TIMEOUT), 

	RefreshScrollToToday("refreshScrollToToday", 1, "false"), 

	LoadStartInterval("loadStartInterval", 0, IStateManager.DEFAULT_START_INTERVAL), 

	LoadEndInterval("loadEndInterval", 0, IStateManager.DEFAULT_END_INTERVAL), 
	
	DefinedSortingOrder("definedSortingOrder", 0, "[]"), 

	MaxNumberOfIssues("maxNumberOfIssues", 0, IStateManager.DEFAULT_MAX_NUMBER),
	
	KeepConnection("keepConnection", 1, "true"),	
	
	ConsistenceChecking("consistenceChecking", 0, GanttStateStore.DEFAULT_CHECKER_RULE),

	CreationId("creationId", 0, ""), 

	HighlightId("highlightId", 0, "-1"), 

	IndicationId("indications", 0, GanttConstants.ALL_ID), 

	DefaultStandardIssueType("defaultStandardIssueType", 0, ""), 

	DefaultSubIssueType("defaultSubIssueType", 0, ""), 

	ShowFixedTaskId("showFixedTask", 1, "false"), 
	
	ConsistenceColor("consistenceColor", 0, GanttStateStore.DEFAULT_CHECKER_COLOR),

	SpreadSheetViewWidth("spreadSheetViewWidth", 0, ""), 

	ShowProjects("showProjects", 1, "true"), 

	CustomFields("customFields", 0, ""), 

	DisplayOption("displayOption", 2, "0"), 

	LinkOption("linkOption", 2, "0"), 

	AutoSpreadSheetWidth("autoSpreadSheetWidth", 1, "true"), 

	/**
	 * Like StatusId, this is read from the calling thread's context on each call.
	 */
	DateFormat("dateFormat", 0, null) {
		public String getDefaultValue() {
			return GanttAppContext.getInstance().getGanttStateStore().getDefaultDateFormat();
		}
	},

	AutoPrintAndClose("autoPrintAndClose", 1, "true"), 

	HideToolbar("hideToolbar", 1, "false"), 

	NamedFilter("namedFilter", 2, "-1"), 

	SelectGroupBy("selectGroupBy", 0, ""), 

	DoneScope("doneScope", 0, IStateManager.DONE_SCOPE_LOCAL), 

	WorkloadOption("workloadOption", 2, "-1");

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
	 * Linear scan; returns null for a null or unknown property. None has a null property, so it is
	 * never matched.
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
