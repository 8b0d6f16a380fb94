package com.obvelin.jira.util;

import com.obvelin.jira.plugins.GanttAppContext;

import java.util.Collections;
import java.util.List;

/**
 * Keeps the task cache in step with issue changes.
 */
public class TaskCacheUtil {

	/**
	 * Records the changed issue in affectedIssueIds (once) and drops its cached task, so the next
	 * load rebuilds it. issueId is a numeric issue id such as "10042".
	 */
	public static void collectCache(String issueId, List<String> affectedIssueIds) {
		if (!affectedIssueIds.contains(issueId)) {
			affectedIssueIds.add(issueId);
		}
		GanttAppContext.getInstance().getTaskCache().remove(Collections.singletonList(Long.valueOf(issueId)));
	}
}
