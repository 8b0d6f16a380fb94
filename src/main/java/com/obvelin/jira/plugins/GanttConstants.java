/*
 * Collects string constants shared across the plugin: identifiers for special selections, group-by
 * keys, checker names bundled into three arrays, dependency and link labels, Jira custom field
 * type and searcher keys, estimate adjustment modes and license message templates. Almost every
 * member is a final constant; ADD_ON_TIMESTAMP and PLUGIN_ID are non-final statics, and
 * getAddOnVersion reads their current values each time it is called.
 */
package com.obvelin.jira.plugins;

public class GanttConstants {

	/**
	 * Not final, so any assignment changes what later getAddOnVersion calls return.
	 */
	public static long ADD_ON_TIMESTAMP = 8;

	public static final String PLUGIN_ID_PREFIX = "com.obvelin.jira.plugins.jira-ganttchart";
	
	/**
	 * With the values below, this gives "com.obvelin.jira.plugins.jira-ganttchart-project-8". It
	 * runs after static initialization, so PLUGIN_ID declared below is already set.
	 */
	public static String getAddOnVersion() {
		return PLUGIN_ID + "-" + ADD_ON_TIMESTAMP;
	}
	
	/**
	 * Also not final; it is built from PLUGIN_ID_PREFIX during class initialization.
	 */
	public static String PLUGIN_ID = PLUGIN_ID_PREFIX + "-project";

	/**
	 * Names of the four dependency kinds, one for each pairing of start and finish ends.
	 */
	public static final String SOYA_GANTT_FS_DEPENDENCY = "Finish-to-Start Dependency";

	public static final String SOYA_GANTT_FF_DEPENDENCY = "Finish-to-Finish Dependency";

	public static final String SOYA_GANTT_SS_DEPENDENCY = "Start-to-Start Dependency";

	public static final String SOYA_GANTT_SF_DEPENDENCY = "Start-to-Finish Dependency";

	public static final String SOYA_CHILD_TASK = "Child-Issue";

	public static final String GANTT_CHART_LINK_FROM = "From"; 

	public static final String GANTT_CHART_LINK_TO = "To";

	public static final String GANTT_CHART_LINK_TYPE = "Type";

	/**
	 * Jira custom field type keys for number, checkbox and text fields; each has a matching
	 * searcher key alongside.
	 */
	public static final String NUMBER_FIELD = "com.atlassian.jira.plugin.system.customfieldtypes:float";

	public static final String CHECKBOX_FIELD = "com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes";

	public static final String CHECKBOX_SEARCHER = "com.atlassian.jira.plugin.system.customfieldtypes:checkboxsearcher";

	public static final String NUMBER_SEARCHER = "com.atlassian.jira.plugin.system.customfieldtypes:exactnumber";
	
	public static final String TEXT_FIELD = "com.atlassian.jira.plugin.system.customfieldtypes:textfield";
	
	public static final String TEXT_SEARCHER = "com.atlassian.jira.plugin.system.customfieldtypes:textsearcher";

	/**
	 * Description text only: the 1 to 100 percentage range it states is not enforced anywhere in
	 * this class.
	 */
	public static final String UNITS_DESC = "The field \"Estimate\" is a full time estimation. A person can be assigned to a task in partial time. This field"
			+ " is for such purpose. The value is a percentage from 1 to 100.";
	
	/**
	 * Outward and inward names of the same parent/child link, as read from either end.
	 */
	public static final String CHILD_LINK_OUTWARD = "is parent task of";
	
	public static final String CHILD_LINK_INWARD = "is child task of";
	
	public static final String ISSUE_EVENT_LISTENER = "Issue Event Listener";

	/**
	 * UNSET_ID and UNASSIGNED_ID are the same string "-1", so an equals test cannot tell them
	 * apart, while ALL_ID "-2" is distinct. GanttAppContext treats a "-1" user key as unset and
	 * returns the free working-day helper.
	 */
	public static final String UNSET_ID = "-1";
	
	public static final String UNASSIGNED_ID = "-1";

	public static final String ALL_ID = "-2";

	/**
	 * All group-by ids share the "gantt-group-" prefix; GROUP_VERSIONS_ID below is both
	 * DEFAULT_GROUP_ID and the ContextLiteral.GroupId default.
	 */
	public static final String GROUP_REPORTERS_ID = "gantt-group-reporters";

	public static final String GROUP_ASSIGNEES_ID = "gantt-group-assignees";

	public static final String GROUP_ISSUETYPES_ID = "gantt-group-issuetypes";

	public static final String GROUP_COMPONENTS_ID = "gantt-group-components";

	public static final String GROUP_VERSIONS_ID = "gantt-group-versions";

	public static final String GROUP_STATUSES_ID = "gantt-group-statuses";

	public static final String GROUP_LABELS_ID = "gantt-group-labels";

	public static final String GROUP_SPRINT_ID = "gantt-group-sprints";

	public static final String GROUP_CUSTOM_ID = "gantt-group-custom";

	public static final String GROUP_SCHEDULE_CALENDAR_ID = "gantt-group-scheduleCalendar";
	
	public static final String GROUP_JIRA_GROUP_ID = "gantt-group-jiraGroup";

	public static final String GROUP_NONE_ID = "gantt-group-none";

	public static final String DND_BETWEEN_ISSUES = "dnd-between-issues";

	public static final String DEFAULT_GROUP_ID = GROUP_VERSIONS_ID;

	public static final String DEFAULT_STANDARD_ISSUE_TYPE = "3";

	public static final String BUG_ISSUE_TYPE = "1";

	public static final String DEFAULT_PRIORITY_TYPE = "1";

	/**
	 * Default for ContextLiteral.PresetViewId.
	 */
	public static final String DEFAULT_PRESET = "dayWeekAndMonths";

	/**
	 * When this preset is selected, loadChart does not fill missing dates from the stored loading
	 * interval.
	 */
	public static final String FULL_AUTO_PRESET = "fullAutoPreset";

	public static final String DISABLE_SORT_TYPE = "disableSort";

	public static final String ENABLE_SORT_TYPE = "enableSort";

	/**
	 * Default for ContextLiteral.SortingType.
	 */
	public static final String DEFINED_SORT_TYPE = "definedSort";

	public static final String RESCHEDULE_ISSUE = "reschedule";

	public static final String VERSION_ROOT_TYPE = "V";

	public static final String COMPONENT_ROOT_TYPE = "C";

	public static final String CREATION_ISSUEID_SUFFIX = "T";

	public static final String CHECKER_TASKSCHEDULING = "TaskScheduling";

	public static final String CHECKER_TASKCONSTRAINT = "TaskConstraint";

	public static final String CHECKER_CRITICALTASK = "CriticalTask";

	/**
	 * STATE_CHECKERS holds three names, PLAN_CHECKERS eight and TRACKER_CHECKERS six; no name
	 * appears in more than one array.
	 */
	public static final String[] STATE_CHECKERS = { CHECKER_TASKSCHEDULING,
			CHECKER_TASKCONSTRAINT, CHECKER_CRITICALTASK };

	public static final String CHECKER_UNDERESTIMATE = "UnderEstimate";

	public static final String CHECKER_DEPENDENCY = "DependencyScheduling";
	
	public static final String CHECKER_DEPENDENCY_CONTAINER = "DependencyContainerScheduling";
	
	public static final String CHECKER_DEPENDENCY_LOADING = "DependencyLoading";

	public static final String CHECKER_RESOURCEALLOCATION = "ResourceAllocation";

	public static final String CHECKER_PARENTOVERDUE = "ParentOverdue";
	
	public static final String CHECKER_TASK_NON_WORKINGDAY = "TaskNonWorking";
	
	public static final String CHECKER_TODAY_START = "TodayScheduleStart";

	public static final String[] PLAN_CHECKERS = { CHECKER_UNDERESTIMATE,
			CHECKER_DEPENDENCY, CHECKER_DEPENDENCY_CONTAINER, CHECKER_DEPENDENCY_LOADING, CHECKER_RESOURCEALLOCATION, CHECKER_PARENTOVERDUE,
			CHECKER_TASK_NON_WORKINGDAY, CHECKER_TODAY_START };

	public static final String CHECKER_TODAYOVERDUE = "TodayOverdue";

	public static final String CHECKER_LOGOVERDUE = "LogOverdue";

	public static final String CHECKER_SPENTOVERDUE = "SpentOverdue";
	
	public static final String CHECKER_WORKLOADOVER = "WorkloadOver";

	public static final String CHECKER_REMAINSOVERDUE = "RemainingOverdue";

	public static final String CHECKER_PARENT_RESOLUTION = "ParentResolution";

	public static final String[] TRACKER_CHECKERS = { CHECKER_TODAYOVERDUE,
			CHECKER_LOGOVERDUE, CHECKER_SPENTOVERDUE, CHECKER_WORKLOADOVER, CHECKER_REMAINSOVERDUE, CHECKER_PARENT_RESOLUTION };

	/**
	 * AUTO and ADJUST_ESTIMATE_AUTO are both "auto", so a string comparison treats them as the
	 * same value.
	 */
	public static final String AUTO = "auto";
	
	public static final String SAVE = "save";
	
	public static final String RESET = "reset";

	public static final String ADJUST_ESTIMATE_AUTO = "auto";

	public static final String ADJUST_ESTIMATE_NEW = "new";

	public static final String ADJUST_ESTIMATE_MANUAL = "manual";

	public static final String ADJUST_ESTIMATE_LEAVE = "leave";

	public static final String SYSTEM_CALENDAR = "system_calendar";

	/**
	 * Templates with {0} and {1} placeholders for the caller to fill in.
	 */
	public static final String ATLAS_INVALID_LICNESE = "Invalid license for plugin \"{0}\" ({1})";

	public static final String ATLAS_VALIDATED_LICNESE = "Validated license for plugin \"{0}\"";

	public static final String ATLAS_NO_LICNESE = "No license available for plugin \"{0}\"";

	public static final String RESOLVED_STATUS_ID = "5";

	public static final String CLOSED_STATUS_ID = "6";

	public static final String DISABLED = "disabled";
	
	/**
	 * A single double-quote character, not a comma or colon.
	 */
	public static final String JSON_SEPARATOR = "\"";
}
