package com.obvelin.jira.plugins;

import com.obvelin.jira.api.IUserBean;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * This interface represents the information for state in module.
 *
 */
public interface IStateManager {
	
	/** constants to store type information of property */
	int STRING = 0;
	/**
	 * Type codes for stored property values. STRING through OBJECT are 0 to 3 and each value must
	 * stay distinct so that one type is never read as another.
	 */
	int BOOL = 1;
	int INT = 2;
	int OBJECT = 3;
	
	/**
	 * This is a date pattern with a four-digit year, then a two-digit month and day joined by
	 * hyphens. Uppercase MM means month and lowercase mm would mean minutes, so the case of each
	 * letter matters.
	 */
	String ISSUE_DATE_SEARCH_FORMAT = "yyyy-MM-dd";
	
	/**
	 * Maps each column name to its position, written as a string, in single-quoted JSON-like text.
	 * Positions run from 0 (RowIndex) to 16 (Resolution) with no gaps or repeats. Adding or
	 * reordering a column means renumbering every later entry.
	 */
	String DATA_INDEX = "{'RowIndex':'0','Tools':'1','Name':'2','Priority':'3','ParentKey':'4','IssueKey':'5','Duration':'6','Rank':'7','StartDate':'8','EndDate':'9','Predecessors':'10','Successors':'11','Units':'12','PercentDone':'13','Responsible':'14','Status':'15','Resolution':'16'}";
	
	/** default value for module settings */
	String DEFAULT_EXPAND_LEVEL = "groupby";
	/**
	 * Load window defaults are written as a signed count followed by a unit letter. The start
	 * carries a minus sign and the end does not, so by default the start lies before the end by
	 * the same amount on each side.
	 */
	String DEFAULT_START_INTERVAL = "-4w";
	String DEFAULT_END_INTERVAL = "4w";
	/**
	 * The refresh and overload defaults use the same count-plus-unit form.
	 * getRefreshIntervalInSeconds and getOverloadTimeoutInSeconds turn these strings into seconds.
	 */
	String DEFAULT_REFRESH_INTERVAL = "5m";
	String DEFAULT_OVERLOAD_TIMEOUT = "2m";
	/**
	 * This is kept as a String, like the other defaults, because setMaxNumberOfIssues and
	 * getMaxNumberOfIssues take and return a String rather than an int.
	 */
	String DEFAULT_MAX_NUMBER = "100";
	/**
	 * Column widths use the same single-quoted, name-keyed form as DATA_INDEX. Only Name has a
	 * default width, and every other column falls back to whatever width applies when it is
	 * absent.
	 */
	String DEFAULT_COLUMNS_WIDTH = "{'Name':'180'}";
	/**
	 * The sort default has the form column name, then a colon, then direction in upper case. The
	 * column name must match a key in DATA_INDEX.
	 */
	String DEFAULT_COLUMNS_SORT = "EndDate:ASC";
	
	/** constants for literals of context */
	String DefaultContextName = "Default";
	String NamedFilterContextName = "Named Filter";
	/**
	 * Operation codes for context handling. Each must be distinct so that an operation is never
	 * taken for another.
	 */
	String OPERATION_ADD_CONTEXT = "ADD_CONTEXT";
	String OPERATION_DELETE_CONTEXT = "DELETE_CONTEXT";
	String OPERATION_SELECT_CONTEXT = "SELECT_CONTEXT";
	String OPERATION_RESET_CONTEXT = "RESET_CONTEXT";
	
	/** constants indicating scope related with issue displaying */
	String DONE_SCOPE_GLOBAL = "GLOBAL";
	String DONE_SCOPE_LOCAL = "LOCAL";
	
	/**
	 * revert all default values
	 */
	void resetContext();

	/**
	 * Generate a JQL query string from the parameter.
	 * @param projectIds the ids of the projects to query; null or empty for the selected projects
	 * @param startDate the start date of the query
	 * @param endDate the end date of the query
	 * @return JQL query string
	 */
	String buildQueryStr(String[] projectIds, Date startDate, Date endDate);
	
	/**
	 * selected issue status.
	 * @return issue status
	 */
	String selectedStatus();
	/**
	 * Returns selected issue types.
	 * @return issue types
	 */
	String selectedIssueTypes();
	
	/**
	 * just return the custom fields.
	 */
	String getCustomFields();
	
	/**
	 * The Columns need to move.
	 */
	String moveColumns();
	
	/**
	 * return the property value of the current relations.
	 */
	String getContextPropertyValue(ContextLiteral key, String defaultValue);
	
	/**
	 * return the Columns need to be hidden (compared to the default column display scheme)
	 */
	String getHiddenColumns();
	
	/**
	 * return Fixed Tasks option.
	 */
	String isShowFixedTask();
	
	/**
	 * return showReleasedVersion option.
	 */
	String isShowReleasedVersion();
	
	/**
	 * return the Preset View options.
	 */
	String selectedPresetView();
	
	/**
	 * return the Assignees option.
	 */
	String selectedAssignees();
	
	/**
	 * return the Projects option.
	 */
	String selectedProjects();
	
	/**
	 * return the Components option.
	 */
	String selectedComponents();
	
	/**
	 * return the doneScope option.
	 */
	String getDoneScope();
	
	/**
	 * return the selected fixVersion.
	 */
	String selectedVersions();
	
	/**
	 * return the Issue Id by given CreationId.
	 * @param creationId	Given CreationId.
	 * @return	issue id or null
	 */
	String getIdByCreationId(String creationId);
	
	/**
	 * Set the lock option.
	 * @param locked	true or false.
	 */
	void procLockedChange(boolean locked);
	
    /**
	 * @return value for lock
	 */
	boolean isLocked();
	
	/**
	 * Set the baseline option.
	 * @param baseline	true or false.
	 */
	void procBaselineChange(boolean baseline);
	
	/**
	 * @return the baseline option
	 */
	boolean isBaseline();
	
	/**
	 * @return all issue baseline date.
	 */
	Map<Long, Timestamp> getCache();
	
	/**
	 * set sorting type
	 * @param sortingType sorting type: default, asc, desc
	 */
	void procSortingTypeChange(String sortingType);
	
	/**
	 * @return sorting type
	 */
	String getSortingType();
	
	/**
	 * change auto scrolling option
	 * @param option true or false
	 */
	void procAutoScrollingChange(boolean option);
	
	/**
	 * enable auto scroll or not?
	 * @return true if auto scrolling, otherwise false
	 */
	boolean isAutoScrolling();
	
	/**
	 * procColumnMove.
	 * @param id		id of the column being dragged.
	 * @param targetId	id of the target column.
	 * @param ifAfter 	if insert after the target column.
	 */
	void procColumnMove(String id, String targetId, boolean ifAfter);

	/**
	 * procProjectsChange.
	 * @param projectId	projectId which option is changed.
	 */
	void procProjectsChange(String projectId);
	
	/**
	 * procProjectsFilterChange.
	 * @param projectId	projectId
	 * @param state		state
	 */
	void procProjectsFilterChange(String projectId, boolean state);
	
	/**
	 * procViewResize.
	 * @param newWidth	new width of spreadsheet view.
	 */
	void procViewResize(String newWidth);
	
	/**
	 * getSpreadSheetViewWidth.
	 * @return	width of SpreadSheetView.
	 */
	String getSpreadSheetViewWidth();
	
	/**
	 * isAutoSpreadSheetViewWidth.
	 * @return true if SpreadSheetViewWidth is set AUTO.
	 */
	boolean isAutoSpreadSheetViewWidth();
	
	/**
	 * procCustomFields.
	 * @param ids Custom Field Ids.
	 * @param state Custom Field status.
	 */
	void procCustomFields(String ids, String state);
	
	/**
	 * procAssigneesFilterSelect.
	 * @param assigneeId assignee id.
	 */
	void procAssigneesFilterSelect(String assigneeId);
	
	/**
	 * procAssigneesFilterChange.
	 * @param assigneeId assignee id.
	 * @param state		 status.
	 */
	void procAssigneesFilterChange(String assigneeId, boolean state);
	
	/**
	 * procComponentsFilterSelect.
	 * @param componentId component id.
	 */
	void procComponentsFilterSelect(String componentId);
	
	/**
	 * procComponentsFilterChange.
	 * @param componentId	component id.
	 * @param state			status.
	 */
	void procComponentsFilterChange(String componentId, boolean state);
	
	/**
	 * procVersionsFilterChange.
	 * @param versionId		version id.
	 * @param state			status.
	 */
	void procVersionsFilterChange(String versionId, boolean state);
	
	/**
	 * procVersionsFilterSelect.
	 * @param versionId		version id.
	 */
	void procVersionsFilterSelect(String versionId);
	
	/**
	 * procShowReleasedVersionOptionChange.
	 * @param state status.
	 */
	void procShowReleasedVersionOptionChange(boolean state);

	/**
	 * procShowFixedTaskOptionChange.
	 * @param state status.
	 */
	void procShowFixedTaskOptionChange(boolean state);
	
	/**
	 * procHiddenChange.
	 * @param item 
	 * @param state
	 */
	void procHiddenChange(String item, boolean state);
	
	/**
	 * procKeepConnection.
	 * @param keepConnection
	 */
	void procKeepConnection(String keepConnection);
	
	/**
	 * Get KeepConnection option value.
	 * @return KeepConnection option value.
	 */
	String getKeepConnection();
	
	/**
	 * procStatusFilterChange.
	 * @param id
	 * @param state
	 */
	void procStatusFilterChange(String id, boolean state);
	
	/**
	 * procStatusFilterSelect.
	 * @param id
	 */
	void procStatusFilterSelect(String id);
	
	/**
	 * procHighlightIdChange.
	 * @param id id
	 */
	void procHighlightIdChange(String id);
	
	/**
	 * procExpandLevelChange.
	 * @param expandLevel
	 */
	void procExpandLevelChange(String expandLevel);
	
	/**
	 * procIssueTypesFilterSelect.
	 * @param typeName issue type name.
	 */
	void procIssueTypesFilterSelect(String typeName);
	
	/**
	 * procIssueTypesChange.
	 * @param typeName	issue type name.
	 * @param state		status.
	 */
	void procIssueTypesChange(String typeName, boolean state);
	
	/**
	 * Set the property value of relations.
	 * @param key the name of the property
	 * @param value the value of the property
	 */
	void setContextPropertyValue(ContextLiteral key, String value);
	
	/**
	 * procIndicationFilterChange.
	 * @param indication
	 * @param state
	 */
	void procIndicationFilterChange(String indication, boolean state);
	
	/**
	 * selectedIndication.
	 * @return selectedIndication.
	 */
	String selectedIndication();
	
	/**
	 * procLabelFilterChange.
	 * @param label
	 * @param state
	 */
	void procLabelFilterChange(String label, boolean state);
	
	
	/**
	 * procLabelFilterSelect.
	 * @param label
	 */
	void procLabelFilterSelect(String label);
	
	/**
	 * selectedLabels.
	 * @return selectedLabels.
	 */
	String selectedLabels();
	
	/**
	 * Returns the named filter id applied in spreadsheetview
	 * @return the named filter id
	 */
	long getNamedFilter();
	
	/**
	 * Returns the filter owner applied in spreadsheetview
	 * @return the filter owner
	 */
	IUserBean getFilterOwner();
	
	/**
	 * Set the auto Refresh option.
	 * @param enable	true or false.
	 */
	void procAutoRefreshChange(boolean enable);
	
    /**
	 * @return value for auto refresh
	 */
	boolean isAutoRefresh();
	
	/**
	 * Set the Show Projects option.
	 * @param showProjects	"true" or "false".
	 */
	void procShowProjects(String showProjects);
	
    /**
	 * @return value for Show Projects
	 */
	boolean isShowProjects();
	
	/**
	 * Set the Group By Option empty Group show.
	 * @param groupBy	groupby.
	 * @param isEnabled	true or false.
	 */
	void procShowEmptyGroupBy(String groupBy, boolean isEnabled);
	
	/**
	 * @return the Group By option empty Group show
	 */
	String getShowEmptyGroupBy();
	
	/**
	 * @return selected group by
	 */
	String getSelectGroupBy();
	
	/**
	 * Set the selected setting mode.
	 * @param selectedMode	Selected setting mode.
	 */
	void procSettingMode(String selectedMode);
	
	/**
	 * Setting Mode.
	 * @return Return whether it is setting mode.
	 */
	boolean isSettingMode();
	
	/**
	 * 
	 * @return the date
	 */
	Calendar getLoadingStartTime();
	
	/**
	 * 
	 * @return the date
	 */
	Calendar getLoadingEndTime();
	
	/**
	 * Set the load start interval option.
	 * @param startInterval	startInterval.
	 */
	void setLoadStartInterval(String startInterval);
	
	/**
	 * @return the load start interval option
	 */
	String getLoadStartInterval();
	
	/**
	 * Set the load end interval option.
	 * @param endInterval	endInterval.
	 */
	void setLoadEndInterval(String endInterval);
	
	/**
	 * @return the load end interval option
	 */
	String getLoadEndInterval();
	
	/**
	 * @return the refresh interval option
	 */
	String getRefreshInterval();
	
	/**
	 * Gets refresh interval in seconds
	 * @return refresh interval in seconds
	 */
	int getRefreshIntervalInSeconds();
	
	/**
	 * Set the refresh interval option
	 * @param interval refresh interval
	 */
	void procRefreshIntervalChange(String interval);
	
	/**
	 * Set the overload timeout option
	 * @param timeout	overload timeout.
	 */
	void procOverloadTimeoutChange(String timeout);
	
	/**
	 * @return the overload timeout option
	 */
	String getOverloadTimeout();
	
	/**
	 * Gets the overload timeout in seconds
	 * @return the overload timeout in seconds
	 */
	int getOverloadTimeoutInSeconds();
	
	/**
	 * Set the Startup Scroll To Today Option option.
	 * @param value	option value.
	 */
	void procStartUpScrollToTodayChange(String value);
	
    /**
	 * @return value for Startup Scroll To Today Option
	 */
	boolean isStartUpScrollToToday();
    
    /**
	 * Set the Refresh Scroll To Today Option option.
	 * @param value	option value.
	 */
	void procRefreshScrollToToday(String value);
	
	/**
	 * Set maximum number of issues
	 * @param loadingMaxNumberOfIssues
	 */
	void setMaxNumberOfIssues(String loadingMaxNumberOfIssues);

	/**
	 * Gets maximum number of issues
	 * @return maximum number of issues
	 */
	String getMaxNumberOfIssues();
	
    /**
	 * @return value for RefreshScroll To Today Option
	 */
	boolean isRefreshScrollToToday();
	
	/**
	 * Return groupBy Options
	 * @return groupBy Options.
	 */
	String getGroupBy();
	
	/**
	 * procPresetViewChange.
	 * @param presetViewSelectId
	 */
	void procPresetViewChange(String presetViewSelectId);
	
	/**
	 * Save defined sort view data.
	 * @param value
	 */
	void procDefinedSort(String value);
	
	/**
	 * Return defined Sort View data.
	 * @param yid
	 * @return defined Sort View data.
	 */
	String getDefinedSort(String yid);
	
	/**
	 * Link creation ID and issue ID.
	 * @param creationId CreationId.
	 * @param issueId IssueId.
	 * @param isSubTask Boolean value.
	 */
	void procCreationId(String creationId, String issueId, boolean isSubTask);
	
	/**
	 * Remove the creation ID from local Cache.
	 * @param creationId CreationId.
	 */
	void removeCreationId(String creationId);
	
	/**
	 * Set the Default StandardIssueType.
	 * @param issueType Issue Type.
	 */
	void setDefaultStandardIssueType(String issueType);
	
	/**
	 * Get the Default StandardIssueType.
	 */
	String getDefaultStandardIssueType();
	
	/**
	 * Set the Default SubIssueType.
	 * @param issueType Issue Type.
	 */
	void setDefaultSubIssueType(String issueType);
	
	/**
	 * Get the Default SubIssueType.
	 */
	String getDefaultSubIssueType();
	
	/**
	 * @return IStateManager value to string.
	 */
	String toJsonString();
}
