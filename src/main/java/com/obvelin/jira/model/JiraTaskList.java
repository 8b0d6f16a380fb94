/*
 * Holds tasks in insertion order with an id index, and keeps the ids of the issues given at
 * construction so callers can test membership in the original input. The aggregation methods walk
 * the tasks and gather distinct assignees, fix versions or components from their issues, skipping
 * tasks with no issue.
 */
package com.obvelin.jira.model;

import com.obvelin.jira.api.IComponentBean;
import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.api.IVersionBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class JiraTaskList {

	private List<JiraTask> list;
	private Map<String, JiraTask> map;
	private java.util.HashSet<Long> issueIds = new java.util.HashSet<Long>();

	/**
	 * Only the issue ids are kept here; the tasks themselves arrive later through add.
	 */
	public JiraTaskList(Collection<IIssueBean> input) {
		list = new ArrayList<JiraTask>();
		map = new HashMap<String, JiraTask>();

		for (IIssueBean issue : input) {
			issueIds.add(issue.getId());
		}
	}

	public boolean isPartOfInput(IIssueBean issue) {
		if (issue == null)
			return false;
		return issueIds.contains(issue.getId());
	}

	public boolean isPartOfInput(Long id) {
		return issueIds.contains(id);
	}

	/**
	 * The first task with a given id wins; later ones with the same id are dropped silently, which
	 * keeps list and map in step.
	 */
	public void add(JiraTask task) {
		String id = task.getId();
		if (map.containsKey(id)) {
			return;
		}
		list.add(task);
		map.put(id, task);
	}

	public JiraTask findById(String id) {
		return map.get(id);
	}

	/**
	 * Matches the exact id, or any id that starts with originalId followed by '-'; "12" matches
	 * "12" and "12-3" but not "123".
	 */
	public List<JiraTask> findWithProxys(String originalId) {
		List<JiraTask> result = new ArrayList<JiraTask>();
		if (list == null || list.size() <= 0) {
			return result;
		}
		// the original task and its proxies ("<id>-...")
		for (JiraTask jiraTask : list) {
			if (jiraTask.getId().equals(originalId)
					|| jiraTask.getId().indexOf(originalId + '-') == 0) {
				result.add(jiraTask);
			}
		}
		return result;
	}

	public List<JiraTask> getList() {
		return list;
	}

	public Collection<IUserBean> getAllUsers() {
		java.util.HashSet<IUserBean> result = new java.util.HashSet<IUserBean>();
		for (JiraTask task : list) {
			IIssueBean issue = task.getIssue();
			if (issue == null) {
				continue;
			}
			IUserBean user = issue.getAssignee();
			if (user == null) {
				continue;
			}
			result.add(user);
		}
		return result;
	}

	/**
	 * Each issue must have a project object, since equals is called on it; duplicates are merged
	 * through the beans' equals and hashCode.
	 */
	public Collection<IVersionBean> getAllVersions(IProjectBean project) {
		java.util.HashSet<IVersionBean> result = new java.util.HashSet<IVersionBean>();
		for (JiraTask task : list) {
			IIssueBean issue = task.getIssue();
			if (issue == null) {
				continue;
			}
			if (!issue.getProjectObject().equals(project)) {
				continue;
			}
			Collection<IVersionBean> versions = issue.getFixVersions();
			if (versions != null)
				result.addAll(versions);
		}
		return result;
	}

	public Collection<IComponentBean> getAllComponents(IProjectBean project) {
		java.util.HashSet<IComponentBean> result = new java.util.HashSet<IComponentBean>();
		for (JiraTask task : list) {
			IIssueBean issue = task.getIssue();
			if (issue == null) {
				continue;
			}
			if (!issue.getProjectObject().equals(project)) {
				continue;
			}
			Collection<IComponentBean> components = issue.getComponentObjects();
			if (components != null)
				result.addAll(components);
		}
		return result;
	}
}
