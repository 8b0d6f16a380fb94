/*
 * Turns a JiraTaskList into JSON for a Gantt view. encodeTasks first gathers dependency links for
 * every issue into the links field. It then sorts the tasks and builds one JSONObject per
 * non-project task, keyed by task id in idMap. refinedChildrenNode and addChildren then nest those
 * nodes into a tree, using exportedID so that each node is placed at most once. encodeLinks only
 * returns what an earlier encodeTasks call collected, and links, idMap and exportedID keep
 * accumulating on one instance.
 */
package com.obvelin.jira.util;

import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.api.IVersionBean;
import com.obvelin.jira.model.DependencyLinkType;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.JiraTaskList;
import com.obvelin.jira.model.ScheduledIssueType;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.plugins.AppLogger;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.IssueTimeTypeManager;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class JSONEncoder {
	/**
	 * Task id to its JSON node, filled by encodeTasks and read while building the tree; on a
	 * duplicate id the first node is kept.
	 */
	private HashMap<String, JSONObject> idMap = new HashMap<String, JSONObject>();
	/**
	 * Ids already placed in the output tree, so a task reachable from two parents or as both root
	 * and child is emitted once.
	 */
	private HashSet<String> exportedID = new HashSet<String>();

	/**
	 * When true, tasks that have a parent id are also emitted as roots, without their children
	 * being attached.
	 */
	private boolean update = false;
	/**
	 * Grows with every encodeTasks call on this instance and is never cleared.
	 */
	private JSONArray links = new JSONArray();
	private JiraTaskList tasks;

	private Calendar startCalendar;
	private Calendar endCalendar;

	public JSONEncoder(JiraTaskList tasks) {
		this(tasks, false);
		// Only this constructor sets the calendars; the two-argument one leaves them null. End is
		// a clone, so adjusting it leaves the start untouched.
		startCalendar = GregorianCalendar.getInstance();
		DateTimeUtil.setBeginningDayTime(startCalendar);
		endCalendar = (Calendar) startCalendar.clone();
		DateTimeUtil.toLoadingEndTime(endCalendar);
	}

	public JSONEncoder(JiraTaskList tasks, boolean update) {
		this.tasks = tasks;
		this.update = update;
	}

	/**
	 * Adds a link from each task that depends on the issue under the given link type to the issue,
	 * but only when that task is in the list. The returned count includes filtered ids: 3
	 * dependents with 1 in the list add 1 link and return 3.
	 */
	private int addDependencyLink(JSONArray links, IIssueBean issue,
			String linkTypeName, DependencyLinkType linkType) {
		int count = 0;

		List<Long> dependentTaskIds = DependencyUtil.getDependentTaskId(
				issue.getId(), linkTypeName);
		if (dependentTaskIds != null && dependentTaskIds.size() > 0) {
			Long to = issue.getId();
			for (Long from : dependentTaskIds) {
				// Add the link only if its other end is in the task list
				if (tasks.findById(from.toString()) != null) {
					links.add(DependencyUtil.createDependencyJson(from, to,
							linkType.getValue()));
				}
			}
			count += dependentTaskIds.size();
		}

		return count;
	}

	// Collects the dependency links and builds the task tree as JSON
	public String encodeTasks(final Module module) {
		final CustomFieldUtil.GanttFieldManager fieldManager = GanttAppContext
				.getInstance().getGanttFieldManager();
		// Seconds in one working day, e.g. 8 hours gives 28800; used as the default estimate
		// further down.
		final Long dayEstimate = (long) (3600.0F * GanttAppContext
				.getInstance().getConfiguration().getHoursPerDay(true));
		final List<JiraTask> list = tasks.getList();
		Map<String, IProjectBean> idProjectMap = new HashMap<String, IProjectBean>();

		// Issue id to the timestamp last sent for it; an issue not updated after that time gets a
		// stub node.
		final Map<Long, Timestamp> cache = module.getStateManager().getCache();

		if (list != null && list.size() > 0) {
			for (JiraTask task : list) {
				IIssueBean issue = task.getIssue();
				if (issue != null) {
					// Every link type is queried for every issue. The links accumulate in the field links,
					// which encodeLinks serializes.
					for (DependencyLinkType t : DependencyLinkType.values()) {
						addDependencyLink(links, issue, t.getLinkTypeName(), t);
					}
				}
			}
		}

		// Sort tasks
		if (list != null && list.size() > 0) {
			if (list.size() > 1) {
				// Tasks without an issue sort first, ordered by task id; the rest follow by
				// ascending issue id.
				Collections.sort(list, new Comparator<JiraTask>() {
					public int compare(JiraTask t1, JiraTask t2) {
						IIssueBean issue1 = t1.getIssue();
						IIssueBean issue2 = t2.getIssue();
						if (issue1 == null && issue2 == null) {
							return t1.getId().compareTo(t2.getId());
						} else if (issue1 == null) {
							return -1;
						} else if (issue2 == null) {
							return 1;
						}
						return (int) (issue1.getId() - issue2.getId());
					}
				});
			}

			for (JiraTask task : list) {
				String id = task.getId();
				// Project tasks only register their project and produce no node of their own.
				if (JiraUtil.isProjectId(id)) {
					idProjectMap.put(id, task.getProject());
					continue;
				}

				IProjectBean project = task.getProject();
				if (project == null) {
					continue;
				}

				JSONObject o = new JSONObject();
				o.put("Id", id); //$NON-NLS-1$
				IIssueBean issue = task.getIssue();
				boolean nullIssue = issue == null;
				if (!nullIssue) {
					Timestamp timestamp = issue.getUpdated();
					Timestamp checkTS = cache.get(issue.getId());
					// Unchanged issue: the node keeps only Id and goes straight into idMap,
					// skipping every other field.
					if (checkTS != null && timestamp != null
							&& !timestamp.after(checkTS)) {
						// Current task that was not changed but its subTasks
						// may have been changed, so mark it for keeping
						// hierachy.
						o.put("Id", id);
						idMap.put(id, o);
						continue;
					} else {
						o.put("TS", timestamp.getTime());
					}
				}

				idProjectMap.put(id, project);
				o.put("Name", JsonUtil.escapeHtml(task.getName())); //$NON-NLS-1$//格式化任务名称
				o.put("ProjectId", JiraUtil.transToProjectId(project)); //$NON-NLS-1$

				// A task is a leaf when its child list is null or empty.
				if (task.getChildtasks() == null
						|| task.getChildtasks().size() <= 0) {
					o.put("leaf", Boolean.TRUE);
				}
				int flags = task.getFlags();
				if (flags > 0) {
					o.put("Flags", flags); //$NON-NLS-1$
				}
				Long duration = task.getDuration();
				if (duration != null) {
					o.put("Duration", duration); //$NON-NLS-1$
				}
				String creationId = task.getCreationId();
				if (creationId != null) {
					o.put("CreationId", creationId);
				}
				if (VersionUtil.isVersionId(id)) {
					o.put("expanded", true); //$NON-NLS-1$
				}
				// Units is written only when it differs from the default of 100.
				if (task.getUnits().intValue() != 100) {
					o.put("Units", task.getUnits()); //$NON-NLS-1$
				}
				o.put("PercentDone", task.getPercentDone()); //$NON-NLS-1$

				// The issue's own parent overrides the task's parent id. ParentId and ParentKey
				// are written only if the id parses as a long and resolves to an issue.
				// Non-numeric ids end in the swallowed NumberFormatException, and the fields are
				// left out.
				String parentId = task.getParentId();
				if (issue != null) {
					Long issueParentId = issue.getParentId();
					if (issueParentId != null) {
						parentId = String.valueOf(issue.getParentId());
					}
				}
				if (parentId != null) {
					try {
						IIssueBean parent = JiraUtil
								.getIssueObject(Long.parseLong(parentId));
						if (parent != null) {
							o.put("ParentId", parentId);
							o.put("ParentKey", parent.getKey());
						}
					} catch (NumberFormatException e) {
					}
				}
				o.put("Scheduled", task.getScheduled()); //$NON-NLS-1$

				if (!nullIssue
						&& module.getTimeTypeManager().getIssueTimeType(issue) == IssueTimeTypeManager.IssueTimeType.FreeTime) {
					o.put("ManuallyScheduled", true); //$NON-NLS-1$
				}
				Calendar startDate = task.getStartDate();
				if (startDate != null) {
					o.put("StartDate", startDate.getTime().getTime()); //$NON-NLS-1$
				}
				Calendar endDate = task.getEndDate();
				if (endDate != null) {
					o.put("EndDate", endDate.getTime().getTime());
				}

				// Tasks without an issue are typed "version". Issue types are lower-cased with
				// spaces removed, e.g. "Sub Task" becomes "subtask".
				if (nullIssue) {
					o.put("Type", "version"); //$NON-NLS-1$
				} else {
					o.put("Status", issue.getStatusId()); //$NON-NLS-1$
					JSONObject resolutionJson = issue.getResolutionJson();
					if (resolutionJson != null) {
						o.put("Resolution", resolutionJson);
					}
					o.put("IssueTypeId", issue.getIssueTypeId()); //$NON-NLS-1$
					o.put("Type", issue.getIssueTypeName().toLowerCase() //$NON-NLS-1$
							.replaceAll(" ", "")); //$NON-NLS-1$//可以匹配全局正则匹配 g
					o.put("Reporter", issue.getReporterId("-1")); //$NON-NLS-1$
					o.put("Responsible", //$NON-NLS-1$
							issue.getAssigneeId("-1")); //$NON-NLS-1$

					String labels = CommonUtil.getLabelString(issue);
					if (labels != null && labels.trim().length() > 0) {
						o.put("Labels", labels.trim()); //$NON-NLS-1$
					}
					o.put("Priority", JiraUtil.getPriority(issue));

					// Both helpers return "-1" when there is nothing to list, and the field is
					// then omitted.
					String components = getComponents(issue);
					if (!"-1".equals(components)) { //$NON-NLS-1$
						o.put("Components", components); //$NON-NLS-1$
					}

					o.put("IssueKey", issue.getKey());

					String versions = fixVersionsToString(issue);
					if (!"-1".equals(versions)) { //$NON-NLS-1$
						o.put("Versions", versions); //$NON-NLS-1$
					}

					// Predecessor
					String predecessorsKeys = DependencyUtil.getPredecessorsKeys(
							issue, ',');
					if (!predecessorsKeys.equals("")) {
						o.put("Predecessors", predecessorsKeys);
					}
					// Successor
					String successorsKeys = DependencyUtil
							.getSuccessorsKeys(issue, ',');
					if (!successorsKeys.equals("")) {
						o.put("Successors", successorsKeys);
					}

					Long timeSpent = issue.getTimeSpent();
					if (timeSpent != null && timeSpent != 0L) {
						o.put("TimeSpent", timeSpent);
					}
					Long estimate = issue.getEstimate();
					// The day estimate applies only when estimate, original estimate and time
					// spent are all null. A zero estimate is never written.
					if (estimate == null && issue.getOriginalEstimate() == null
							&& timeSpent == null) {
						estimate = dayEstimate;
					}
					if (estimate != null && estimate != 0L) {
						o.put("Estimate", estimate);
					}
					Timestamp creation = issue.getCreated();
					if (creation != null) {
						o.put("Created", creation.getTime());
					}
					String logs = issue.serializeWorkLogsToJson();
					if (logs != null) {
						o.put("Logs", logs); //$NON-NLS-1$
					}

					// Rank, Sprint and Epic Link are read only when GreenHopper integration is
					// enabled.
					if (GHIntegrationUtil.isGreenHopperEnabled()) {
						// Rank
						String rank = fieldManager.getRank(issue, null);
						if (rank != null) {
							o.put("Rank", rank);
						}
						// Sprint
						Object sprints = fieldManager.getSprint(issue, null);
						if (sprints != null) {
							o.put("Sprint", GHIntegrationUtil
									.toSprintsId(sprints));
						}
						// EPIC
						Object epic = fieldManager.getEPIC(issue, null);
						if (epic != null && epic.toString().length() > 0) {
							o.put("Epic Link", epic.toString());
						}
					}
					fieldManager.addCustomField(module, project, issue, o);
				}
				// On a duplicate id both nodes are logged and the later one is dropped.
				if (idMap.containsKey(id)) {
					JSONObject jsonObject = idMap.get(id);
					AppLogger.log("Duplicate" + jsonObject + " " + o);
				} else {
					idMap.put(id, o);
				}
			}
		}
		JSONArray json = refinedChildrenNode(list);
		String chartData = json.toString(); //$NON-NLS-1$
		// Rewrites empty ParentId values to null in the text, e.g. "ParentId":"", becomes
		// "ParentId":null,. Only occurrences followed by a comma match.
		return chartData.replaceAll("\"ParentId\":,", "\"ParentId\":null,").replaceAll("\"ParentId\":\"\",", "\"ParentId\":null,");
	}

	/**
	 * Joins component ids with commas, e.g. 10 and 12 give "10,12". Returns "-1" for a null issue
	 * or no components.
	 */
	private static String getComponents(IIssueBean issue) {
		if (issue == null) {
			return "-1"; //$NON-NLS-1$
		}
		Collection<Long> componentIds = issue.getComponentIds();
		if (componentIds == null || componentIds.size() == 0) {
			return "-1"; //$NON-NLS-1$
		}
		StringBuilder sb = new StringBuilder();
		for (Long component : componentIds) {
			String compId = component.toString();
			if (sb.length() > 0) {
				sb.append(","); //$NON-NLS-1$
			}
			sb.append(compId);
		}
		return sb.toString();
	}

	/**
	 * Joins fix version ids, each prefixed with VERSION_ID_PREFIX, with commas. Returns "-1" when
	 * there are none. Unlike getComponents, it needs a non-null issue.
	 */
	private static String fixVersionsToString(IIssueBean issue) {
		Collection<IVersionBean> versions = issue.getFixVersions();
		if (versions == null || versions.size() == 0) {
			return "-1"; //$NON-NLS-1$
		}
		StringBuilder sb = new StringBuilder();
		for (IVersionBean version : versions) {
			if (sb.length() > 0) {
				sb.append(","); //$NON-NLS-1$
			}
			sb.append(VersionUtil.VERSION_ID_PREFIX + version.getId());
		}
		return sb.toString();
	}

	/**
	 * Groups the raw nodes under project nodes and adds a node for every
	 * project that has none yet.
	 * 
	 * @param rawNodes
	 * @param idProjectMap
	 * @return the project nodes
	 */
	protected JSONArray refinedProjectNode(JSONArray rawNodes,
			Map<String, IProjectBean> idProjectMap) {
		// Map of project node id to project node. The roots follow HashMap order, not input order.
		JSONArray roots = new JSONArray();
		Map<String, JSONObject> map = new HashMap<String, JSONObject>();
		if (rawNodes != null && rawNodes.size() > 0) {
			Iterator<JSONObject> it = rawNodes.iterator();
			while (it != null && it.hasNext()) {
				JSONObject jo = it.next();
				String id = jo.getString("Id") + ""; //$NON-NLS-1$
				IProjectBean project = idProjectMap.get(id);
				String projectNodeId = JiraUtil.transToProjectId(project);
				JSONObject projectNode = map.get(projectNodeId);
				if (projectNode == null) {
					projectNode = createProjectNode(project);
					map.put(projectNodeId, projectNode);
				}
				// createProjectNode already sets an empty children array, so the null branch only
				// guards other nodes.
				JSONArray jArray = (JSONArray) projectNode.get("children"); //$NON-NLS-1$
				if (jArray == null) {
					jArray = new JSONArray();
				}
				jArray.add(jo);
				projectNode.put("children", jArray); //$NON-NLS-1$
			}
			roots.addAll(map.values());
		}

		// Projects that had no raw nodes still get an empty project node.
		for (IProjectBean project : idProjectMap.values()) {
			String projectNodeId = JiraUtil.transToProjectId(project);
			if (!map.containsKey(projectNodeId)) {
				JSONObject projectNode = createProjectNode(project);
				map.put(projectNodeId, projectNode);
				roots.add(projectNode);
			}
		}
		return roots;
	}

	// Refine the structure of the entire return values, with parent-children
	// relationship
	protected JSONArray refinedChildrenNode(List<JiraTask> list) {
		// Roots are tasks whose own parent id is null and that have a node in idMap. That parent
		// id can differ from the ParentId field, which may come from the issue.
		JSONArray roots = new JSONArray();

		for (JiraTask task : list) {
			String id = task.getId();
			if (JiraUtil.isProjectId(id)) {
				continue;
			}
			JSONObject o = idMap.get(id);
			if (o == null) {
				continue;
			}
			Object parentId = task.getParentId();
			if (parentId == null) {

				// The root's Versions string is handed down for its children to inherit.
				addChildren(task, o,
						o.containsKey("Versions") ? o.getString("Versions")
								: null);
				roots.add(o);
				exportedID.add(id);
			} else if (update) {
				// TODO check applicability for FULL SYNCH case
				roots.add(o);
				exportedID.add(id);
			}
		}
		return roots;
	}

	protected void addChildren(JiraTask parentTask, JSONObject parent,
			String versions) {
		// Nodes without ProjectId get no children. This includes the stub nodes of unchanged
		// issues, which hold only Id.
		if (!parent.containsKey("ProjectId")) {
			return;
		}
		List<JiraTask> childrenTask = parentTask.getChildtasks();
		JSONArray children = new JSONArray();
		if (!childrenTask.isEmpty()) {
			String parentId = parentTask.getId();
			for (JiraTask childTask : childrenTask) {
				String id = childTask.getId();
				// Only children whose parent id matches this task are attached; project ids are
				// skipped.
				if (parentId.equals(childTask.getParentId())
						&& !JiraUtil.isProjectId(id)) {
					JSONObject child = idMap.get(id);
					if (child != null) {
						String childVersion = null;
						// A child whose Versions is "-1" takes the parent's string. Otherwise the
						// parent's string, not the child's own, is passed further down. A child
						// without Versions passes null.
						if (child.containsKey("Versions")) {
							childVersion = child.getString("Versions");
							if ("-1".equals(childVersion)) {
								child.put("Versions", versions);
							} else {
								childVersion = versions;
							}
						}
						// Skipping exported ids keeps a task in one place and ends recursion on
						// cyclic child lists.
						if (exportedID.contains(id)) {
							AppLogger.log("Duplicate" + id);
						} else {
							exportedID.add(id);
							addChildren(childTask, child, childVersion);
							children.add(child);
						}
					} else {
						// Children without a node, e.g. tasks skipped for lacking a project, are
						// only logged, by key when an issue exists.
						IIssueBean issue = childTask.getIssue();
						if (issue != null) {
							AppLogger.log("No found: key = " + issue.getKey()
									+ " id = " + id);
						} else {
							AppLogger.log("No found: " + id);
						}
					}
				}
			}
		}
		// Leaves get no children key at all rather than an empty array.
		if (!children.isEmpty()) {
			parent.put("children", children);
		}
	}

	/**
	 * Returns "[]" until encodeTasks has run on this instance.
	 */
	public String encodeLinks() {
		return links.toString();
	}

	protected JSONObject createProjectNode(IProjectBean project) {
		JSONObject jo = new JSONObject();
		String id = JiraUtil.transToProjectId(project);

		// If the project appears as a task in the list, that task's name and percent done override
		// the project's own values.
		JiraTask jiraTask = tasks.findById(id);
		String name;
		Integer percentDone = project.getPercentDone(null);
		if (jiraTask != null) {
			name = jiraTask.getName();
			percentDone = jiraTask.getPercentDone();
		} else {
			name = project.getName();
		}
		jo.put("Id", id); //$NON-NLS-1$
		jo.put("Name", JsonUtil.escapeHtml(name)); //$NON-NLS-1$
		// Baseline, priority, reporter, status and issue key are empty placeholders, so project
		// nodes carry the same keys as issue nodes.
		jo.put("BaselineEndDate", ""); //$NON-NLS-1$
		jo.put("BaselineStartDate", ""); //$NON-NLS-1$
		jo.put("BaselineTimeEmpty", false); //$NON-NLS-1$
		jo.put("Scheduled", ScheduledIssueType.Auto.name()); //$NON-NLS-1$
		jo.put("children", new JSONArray());
		jo.put("IssueKey", ""); //$NON-NLS-1$
		jo.put("IssueTypeId", "-1"); //$NON-NLS-1$
		jo.put("ProjectId", id); //$NON-NLS-1$
		if (percentDone != null) {
			jo.put("PercentDone", percentDone); //$NON-NLS-1$
		}
		jo.put("Priority", ""); //$NON-NLS-1$
		jo.put("Reporter", ""); //$NON-NLS-1$

		IUserBean u = project.getLead();
		// The project lead must be non-null; its name defaults to an empty string.
		jo.put("Responsible", u.getName("")); //$NON-NLS-1$
		jo.put("Status", ""); //$NON-NLS-1$
		jo.put("Type", "project"); //$NON-NLS-1$
		jo.put("expanded", true); //$NON-NLS-1$
		return jo;
	}
}
