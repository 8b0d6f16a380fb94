/*
 * Keeps snapshots of task timing, children and completion keyed by task id, so that load can copy
 * them back into a task later. store walks the task tree recursively, and a set of visited ids
 * stops it on repeated or cyclic children. remove converts numeric ids to string keys.
 */
package com.obvelin.jira.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class TaskCache {
	public static final boolean ENABLED = false;
	private Map<String, JiraTask> data;

	public TaskCache() {
		data = new HashMap<String, JiraTask>();
	}

	public void store(JiraTask task) {
		store(task, new HashSet<String>());
	}

	private void store(JiraTask task, Collection<String> reentry) {
		final String id = task.getId();
		if (reentry.contains(id)) {
			return;
		}
		reentry.add(id);
		JiraTask snapshot = new JiraTask(task.getProject());
		snapshot.cloneTime(task);
		java.util.List<JiraTask> children = task.getChildtasks();
		data.put(id, snapshot);

		for (JiraTask subTask : children) {
			store(subTask, reentry);
		}
	}

	public JiraTask load(String id, JiraTask task) {
		JiraTask srcTask = data.get(id);
		if (srcTask != null) {
			// Copies the snapshot into the caller's task and returns that same task; on a miss it
			// returns null and leaves the task untouched.
			task.cloneTime(srcTask);
			return task;
		}
		return null;
	}

	private JiraTask remove(String id) {
		JiraTask removed = data.get(id);
		if (removed != null) {
			data.remove(id);
		}
		return removed;
	}

	public void remove(Collection<Long> ids) {
		if (ids == null || ids.size() <= 0) {
			return;
		}
		for (Long id : ids) {
			remove(String.valueOf(id));
		}
	}

	public void clear() {
		if (data.size() > 0) {
			data.clear();
		}
	}
}
