/*
 * Contract for turning a module's issues into a Gantt task list, and for building a single task
 * model with a scheduler into a list.
 */
package com.obvelin.jira.loader;

import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.JiraTaskList;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.util.GanttScheduler;

import java.util.Collection;

public interface IIssueLoader {
	JiraTaskList loads(Module module, Collection<IIssueBean> issues);

	JiraTask createTaskModel(GanttScheduler ganttScheduler, IIssueBean issue, JiraTaskList list);

}
