/*
 * Turns each task of a parsed project file into a created or updated Jira issue, then links the
 * issues by the file's predecessor relations. A first pass walks the tasks in list order and fills
 * a map from each task's unique id to its issue id. A parent's issue is found through this map, so
 * a parent must come earlier in the list than its children. A second pass reads predecessors
 * through the same map, after every issue has its id, so a relation works in either direction of
 * list order.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.api.IComponentBean;
import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.model.DependencyLinkType;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.util.DependencyUtil;
import com.obvelin.jira.util.IssueLinkHelper;
import com.obvelin.jira.util.JiraUtil;
import com.obvelin.jira.util.JsonUtil;
import com.obvelin.jira.util.StringUtil;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.mpxj.Duration;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.Relation;
import net.sf.mpxj.RelationType;
import net.sf.mpxj.ResourceAssignment;
import net.sf.mpxj.Task;
import net.sf.mpxj.TimeUnit;
import net.sf.mpxj.common.NumberHelper;
import net.sf.mpxj.reader.UniversalProjectReader;

/**
 * Imports a project file (MS Project, Primavera, Planner, MPX, ... whatever MPXJ reads) into the
 * issues of one Jira project: the inverse of ExportFileServlet.
 * <p/>
 * Tasks down to outline level rootLevel (default 1) become standard issues of rootTaskType (or
 * taskTypeId), the tasks one level below them sub-tasks of subTaskTypeId, deeper ones standard
 * issues of taskTypeId joined to their parent by the child link. Predecessors become dependency
 * links. With round trip on, a task whose Text1 holds the id of an existing issue (as the export
 * writes it) updates that issue instead of creating a new one.
 */
public class TaskImporter {

	private final Module module;

	public TaskImporter(Module module) {
		this.module = module;
	}

	/**
	 * Returns the message fragment the servlet prints inside {success:true, ...}.
	 */
	public String readProjectFile(InputStream in, String fileName, String projectId, String taskTypeId,
			String subTaskTypeId, String versionIds, String componentIds, String sprintIds, String labels,
			String rootTaskType, String rootLevel, boolean ifRoundTrip) throws Exception {
		ProjectFile file = new UniversalProjectReader().read(in);
		if (file == null) {
			throw new ImportError(JiraUtil.getI18NText("gantt.import.error.unknown", fileName));
		}
		// A blank rootLevel means 1; any other text that is not an integer throws
		// NumberFormatException before any issue is touched.
		int topLevel = rootLevel == null || rootLevel.trim().length() == 0 ? 1 : Integer.parseInt(rootLevel.trim());
		String topType = rootTaskType == null || rootTaskType.length() == 0 ? taskTypeId : rootTaskType;

		// Holds only tasks that became issues, so children of a skipped task get no parent, and
		// relations to a skipped task are dropped.
		Map<Integer, Long> issueIds = new HashMap<Integer, Long>();
		int count = 0;
		for (Task task : file.getTasks()) {
			Integer level = task.getOutlineLevel();
			// Tasks with no name or with an outline level below 1 get no issue.
			if (task.getName() == null || level == null || level.intValue() < 1) {
				continue;
			}
			// Null when there is no parent task or the parent was skipped.
			Long parentId = task.getParentTask() == null ? null : issueIds.get(task.getParentTask().getUniqueID());
			// A matched issue keeps its type, parent and selections; only the task values below
			// are written to it.
			IIssueBean issue = ifRoundTrip ? findExisting(task) : null;
			boolean created = issue == null;
			if (created) {
				issue = JiraUtil.newMutableIssue();
				issue.setProjectId(Long.valueOf(projectId));
				// With topLevel 1, level 1 gets topType. Level 2 becomes a sub-task when
				// subTaskTypeId is set, else taskTypeId. Level 3 gets taskTypeId. A deeper task
				// without a parent issue falls back to topType.
				if (level.intValue() <= topLevel || parentId == null) {
					issue.setIssueTypeId(topType);
				} else if (level.intValue() == topLevel + 1 && subTaskTypeId != null && subTaskTypeId.length() > 0) {
					issue.setIssueTypeId(subTaskTypeId);
					issue.setParentId(parentId);
				} else {
					issue.setIssueTypeId(taskTypeId);
				}
				setSelections(issue, versionIds, componentIds, labels);
			}
			setTaskValues(issue, task, file);
			if (created) {
				issue = JiraUtil.createIssue(issue);
				// Sub-tasks already hang off their parent, so only a deeper standard issue gets a
				// child link.
				if (parentId != null && !issue.isSubTask() && level.intValue() > topLevel) {
					IssueLinkHelper.addChildLink(module, parentId, issue, subTaskTypeId, false);
				}
			} else {
				issue.updateIssue(false);
			}
			// count includes both created and updated issues.
			issueIds.put(task.getUniqueID(), issue.getId());
			count++;
		}

		for (Task task : file.getTasks()) {
			Long to = issueIds.get(task.getUniqueID());
			if (to == null || task.getPredecessors() == null) {
				continue;
			}
			for (Relation relation : task.getPredecessors()) {
				Long from = issueIds.get(relation.getTargetTask().getUniqueID());
				if (from != null) {
					// The predecessor is the link's source and this task its target.
					DependencyUtil.addTaskDependency(from + "", to + "", toLinkType(relation.getType()).getValue() + "");
				}
			}
		}
		return "file:'" + JsonUtil.escapeJavaScript(fileName) + "', count:" + count;
	}

	private IIssueBean findExisting(Task task) {
		try {
			// A null or non-numeric Text1 throws and yields null. A null result also means a new
			// issue is created.
			return JiraUtil.getIssueObject(Long.valueOf(task.getText(1).trim()));
		} catch (Exception e) {
			return null;
		}
	}

	private void setSelections(IIssueBean issue, String versionIds, String componentIds, String labels) throws Exception {
		if (versionIds != null && versionIds.length() > 0) {
			issue.setFixVersions(StringUtil.stringToLongArray(versionIds.split(",")));
		}
		if (componentIds != null && componentIds.length() > 0) {
			List<IComponentBean> components = new ArrayList<IComponentBean>();
			for (String id : componentIds.split(",")) {
				components.add(JiraUtil.getProjectComponent(Long.valueOf(id.trim())));
			}
			issue.setComponentObjects(components);
		}
		if (labels != null && labels.trim().length() > 0) {
			// Labels split on commas and whitespace: "a, b c" gives a, b and c.
			issue.setLabels(labels.trim().split("[,\\s]+"));
		}
	}

	private void setTaskValues(IIssueBean issue, Task task, ProjectFile file) {
		issue.setSummary(task.getName());
		if (task.getNotes() != null && task.getNotes().length() > 0) {
			issue.setDescription(task.getNotes());
		}
		if (task.getFinish() != null) {
			issue.setDueDate(new Timestamp(task.getFinish().getTime()));
		}
		// Positive work is preferred; otherwise the task's duration is used.
		Duration work = task.getWork() != null && task.getWork().getDuration() > 0 ? task.getWork() : task.getDuration();
		if (work != null) {
			// Converted to hours with the project's own settings, then truncated to seconds: 2
			// days at 8 h/day is 16 h, or 57600 s.
			long seconds = (long) (work.convertUnits(TimeUnit.HOURS, file.getProjectProperties()).getDuration() * 3600);
			issue.setOriginalEstimate(seconds);
			// Remaining estimate scales by the part not done: 57600 s at 25 % complete gives 43200
			// s.
			issue.setEstimate(Math.round(seconds * (100 - NumberHelper.getDouble(task.getPercentageComplete())) / 100));
		}
		List<ResourceAssignment> assignments = task.getResourceAssignments();
		// Only the first assignment's resource is used, and only when a Jira user of that name
		// exists.
		if (assignments != null && !assignments.isEmpty() && assignments.get(0).getResource() != null) {
			String name = assignments.get(0).getResource().getName();
			if (name != null && JiraUtil.userExists(name)) {
				issue.setAssigneeId(name);
			}
		}
	}

	private static DependencyLinkType toLinkType(RelationType type) {
		if (type == RelationType.START_START) {
			return DependencyLinkType.StartToStart;
		} else if (type == RelationType.START_FINISH) {
			return DependencyLinkType.StartToFinish;
		} else if (type == RelationType.FINISH_FINISH) {
			return DependencyLinkType.FinishToFinish;
		}
		// Finish-to-start, and any other or null type, maps here.
		return DependencyLinkType.FinishToStart;
	}
}
