/*
 * Static helpers for Gantt task keys and issue scheduling checks. buildTaskKey makes keys of the
 * form "<key>-<n>" from a counter shared by all callers, and getJiraIssueId cuts such a key back
 * at its first '-'. isFixedScheduledIssue checks the issue's own dates and resolution first, and
 * asks DependencyUtil only if none of them is set.
 */
package com.obvelin.jira.util;

import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.plugins.IStateManager;

import java.util.Date;

public class GanttUtil {

	public static final char KEY_SEPARATOR = '-';
	/**
	 * Shared by all callers and starting at 1; it is only incremented inside the synchronized
	 * buildTaskKey, so each generated key gets a distinct number within the running JVM.
	 */
	private static long counter = 1;
	public final static char SEPERATOR_CHAR = ';';
	public static final String SEPERATOR = ";";
	public final static String HIDDEN_COLUMN = "hiddenColumn";
	public final static String CHILD_ID_SEPERATOR = "@";
	public final static String UPDATE_DURATION_FIELD = "Duration";
	public final static String UPDATE_STARTDATE_FIELD = "StartDate";
	public final static String UPDATE_ENDDATE_FIELD = "EndDate";
	public final static String UPDATE_UNITS_FIELD = "Units";
	public final static String UPDATE_DONE_FIELD = "PercentDone";

	public final static int POSITIVE_DIRECTION = 1;
	public final static int NEGATIVE_DIRECTION = -1;
	public final static String EMPTY_JSON_ARRAY = "[]";
	public final static Date BUILD_DATE = new Date();

	
	/**
	 * Cuts at the first '-', so "10042-7" gives "10042" and "ABC-12-3" gives "ABC"; null or a key
	 * with no separator comes back unchanged.
	 */
	public static String getJiraIssueId(String key) {
		if (key == null) {
			return key;
		}
		int index = key.indexOf(KEY_SEPARATOR);
		if (index == -1) {
			return key;
		} else {
			return key.substring(0, index);
		}
	}

	/**
	 * String.valueOf turns a null key into "null". With the counter at 1, "10042" gives "10042-1"
	 * and the next call "10042-2".
	 */
	public static synchronized String buildTaskKey(String key) {
		return new StringBuilder(String.valueOf(key)).append(KEY_SEPARATOR).append(counter++).toString();
	}

	public static boolean isCompleted(IIssueBean issue) {
		if (issue.getResolutionId() != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Dependencies are consulted only when the issue has no due date, plan date or worklog start
	 * date and is unresolved.
	 */
	public static boolean isFixedScheduledIssue(IIssueBean issue) {
		boolean fixedScheduled = 
			issue.getDueDate() != null || 
			GanttAppContext.getInstance().getGanttFieldManager().hasPlanDate(issue) || 
			issue.hasWorklogStartDate() || 
			GanttUtil.isCompleted(issue);
		
		if (!fixedScheduled) {
			fixedScheduled = DependencyUtil.hasCompletedDependedIssue(issue);
		}
		return fixedScheduled;
	}

	public static String convertCreationId(Module module, String key) {
		String issueId = "";
		// A key with the creation suffix is mapped to an id through the module's state manager;
		// any other key is returned as the id itself.
		if (key.endsWith(GanttConstants.CREATION_ISSUEID_SUFFIX)) {
			// it's a creation task
			IStateManager stateManager = module.getStateManager();
			issueId = stateManager.getIdByCreationId(key);
		} else {
			issueId = key;
		}
		return issueId;
	}

}
