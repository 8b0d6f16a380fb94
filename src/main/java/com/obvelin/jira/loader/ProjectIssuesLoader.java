/*
 * Builds the Gantt task list for a set of issues: each issue becomes a task with a scheduling
 * mode, resource units, percent done and duration, its sub-tasks and linked parents are pulled in,
 * and version nodes are added for fix versions. loads creates an IssuesLoadingProcessor, which
 * holds the list and a map of version id to version node shared by its passes. createTaskModel
 * adds each task to the list, then calAndCacheGanttDate sets its dates and processSubTasks
 * recurses into sub-tasks, so one call can add several tasks. Version parents and completion are
 * filled in only once all version nodes exist.
 */
package com.obvelin.jira.loader;

import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.api.IVersionBean;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.JiraTaskList;
import com.obvelin.jira.model.ScheduledIssueType;
import com.obvelin.jira.model.VersionModelUtil;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.plugins.IssueTimeTypeManager;
import com.obvelin.jira.util.CustomFieldUtil;
import com.obvelin.jira.util.DateTimeUtil;
import com.obvelin.jira.util.DependencyUtil;
import com.obvelin.jira.util.GHIntegrationUtil;
import com.obvelin.jira.util.GanttScheduler;
import com.obvelin.jira.util.GanttUtil;
import com.obvelin.jira.util.IssueLinkHelper;
import com.obvelin.jira.util.JiraUtil;
import com.obvelin.jira.util.VersionUtil;
import com.obvelin.jira.workingday.IWorkingDaySetting;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProjectIssuesLoader implements IIssueLoader {
	/**
	 * Version Loading Processor.<br>
	 * 
	 * Create and update the version node.
	 */
	abstract class VersionLoadingProcessor {
		/**
		 * Version nodes keyed by version id; filled by createVersionNode and syncVersions and read
		 * by endUpdateVersionData.
		 */
		protected HashMap<Long, JiraTask> versions = new HashMap<Long, JiraTask>();
		protected GanttScheduler ganttScheduler;

		public VersionLoadingProcessor(GanttScheduler aGanttScheduler) {
			ganttScheduler = aGanttScheduler;
		}

		/**
		 * Builds its own scheduler for the module; the other constructor shares one passed in.
		 */
		public VersionLoadingProcessor(Module module) {
			ganttScheduler = new GanttScheduler(module);
		}

		/**
		 * Sets the version parents and the completion of the versions; can
		 * only be executed when all the versions in the diagram are prepared.
		 */
		protected void endUpdateVersionData(Module module) {
			if (versions == null || versions.isEmpty()) {
				return;
			}
			IUserBean user = JiraUtil.getRemoteUser();
			IStateManager stateManager = module.getStateManager();
			Set<Long> ids = versions.keySet();
			// Maps version ids to related version ids; a node only gets a parent when that related
			// version is also a node in this map, so the link stays inside the diagram.
			Map<Long, Long> spRelations = GHIntegrationUtil.findSPVersionRelations(ids);
			for (Long versionId : ids) {
				JiraTask versionModel = versions.get(versionId);
				Long parentVersionId = spRelations.get(versionId);
				if (versions.containsKey(parentVersionId)) {
					versionModel.setParentId(VersionUtil.transToVersionId(String.valueOf(parentVersionId)));
				}
				// check the completed
				if (versionModel.getPercentDone() != null) {
					continue;
				}
				IVersionBean version = VersionUtil.getVersion(versionId);
				// Completion is taken from the version only under the global done scope, and a
				// version at 100 percent is marked Fixed.
				if (version != null && IStateManager.DONE_SCOPE_GLOBAL.equals(stateManager.getDoneScope())) {
					int done = version.getPercentDone(user);
					versionModel.setLocalPercentDone(done);
					if (done == 100) {
						versionModel.setScheduled(ScheduledIssueType.Fixed.name());
					}
				}
			}
		}

		protected JiraTask createVersionNode(Module module, JiraTaskList list, IVersionBean version, JiraTask childTask) {
			Long id = version.getId();
			// Without a list, look the version up in the map.
			if (list == null) {
				JiraTask model = versions.get(id);
				if (model == null) {
					model = VersionModelUtil.createSimpleVersionModel(version);
					versions.put(id, model);
					list.add(model);
				}
				VersionModelUtil.initVersionNode(module, model, list, version, childTask);
				return model;
			}
			// With a list, the node is looked up in the list by its prefixed id, so a version
			// shared by several issues gets one node; a new node is also recorded in the map.
			String key = VersionUtil.VERSION_ID_PREFIX + id;
			JiraTask model = list.findById(key);
			if (model == null) {
				model = VersionModelUtil.createSimpleVersionModel(version);
				versions.put(id, model);
				list.add(model);
			}
			// initVersionNode runs for found and new nodes alike, each time with the current child
			// task.
			VersionModelUtil.initVersionNode(module, model, list, version, childTask);
			return model;
		}

		public void syncVersions(JiraTaskList list) {
			for (JiraTask task : list.getList()) {
				// Each task without an issue whose id converts to a version id not yet tracked is
				// added to the map, so endUpdateVersionData covers it too.
				if (task.getIssue() != null) {
					continue;
				}
				String id = task.getId();
				Long versionId = VersionUtil.convertVersionId(id);
				if (versionId != null && !versions.containsKey(versionId)) {
					versions.put(versionId, task);
				}
			}
		}
	}

	class ParentLoadingProcessor extends VersionLoadingProcessor {

		public ParentLoadingProcessor(Module module) {
			super(module);
		}

		public ParentLoadingProcessor(GanttScheduler aGanttScheduler) {
			super(aGanttScheduler);
		}
	}

	class IssuesLoadingProcessor extends VersionLoadingProcessor {
		/**
		 * Task list of the current loads call; processVersionNode depends on it being set there
		 * first.
		 */
		private JiraTaskList list;

		public IssuesLoadingProcessor(Module module) {
			super(module);
		}

		public IssuesLoadingProcessor(GanttScheduler aGanttScheduler) {
			super(aGanttScheduler);
		}

		public JiraTaskList loads(Collection<IIssueBean> issues, Module module) {
			// A null input yields an empty list with no version work.
			if (issues == null) {
				return new JiraTaskList(Collections.EMPTY_LIST);
			}
			list = new JiraTaskList(issues);

			// Create task models for all IIssueBeans
			for (IIssueBean issue : issues) {
				// createTaskModel also adds sub-tasks, so an input issue may already be in the
				// list when the loop reaches it.
				JiraTask task = list.findById(String.valueOf(issue.getId()));
				if (task == null) {
					task = createTaskModel(ganttScheduler, issue, list);
				}
			}

			// Iterates over a snapshot because createTaskModel adds to the list while the loop
			// runs; parents added here are not themselves checked for parents.
			for (JiraTask jiraTask : list.getList().toArray(new JiraTask[0])) {
				IIssueBean issue = jiraTask.getIssue();
				if (issue == null) {
					continue;
				}
				List<IIssueBean> parentIssues = IssueLinkHelper.getParentIssues(issue);
				for (IIssueBean parentIssue : parentIssues) {
					JiraTask parentTask = list.findById(String.valueOf(parentIssue.getId()));
					if (parentTask == null) {
						parentTask = createTaskModel(ganttScheduler, parentIssue, list);
					}
				}
			}
			// Third pass: version nodes for every issue task, including parents created in the
			// second pass.
			for (JiraTask jiraTask : list.getList().toArray(new JiraTask[0])) {
				IIssueBean issue = jiraTask.getIssue();
				if (issue == null) {
					continue;
				}
				JiraTask task = list.findById(String.valueOf(issue.getId()));
				if (task.getParentVersions() != null) {
					processVersionNode(module, task);
				}
				// syncVersions rescans the whole list after each task so version nodes are tracked
				// as they appear.
				syncVersions(list);
			}
			// Runs once, after all version nodes exist, as endUpdateVersionData requires.
			endUpdateVersionData(module);
			return list;
		}

		protected void processVersionNode(Module module, JiraTask task) {
			// Only the leaf versions of the task's fix versions get a node, each linked to this
			// task.
			Collection<IVersionBean> versions = VersionUtil.collectLeafVersions(task.getParentVersions());
			for (IVersionBean version : versions) {
				createVersionNode(module, list, version, task);
			}
		}

	}

	@Override
	public JiraTaskList loads(Module module, Collection<IIssueBean> issues) {
		// A fresh processor per call, so the version map and list are not shared between loads.
		IssuesLoadingProcessor issuesLoader = new IssuesLoadingProcessor(module);
		return issuesLoader.loads(issues, module);
	}

	@Override
	public JiraTask createTaskModel(GanttScheduler ganttScheduler, IIssueBean issue, JiraTaskList list) {
		CustomFieldUtil.GanttFieldManager fields = GanttAppContext.getInstance().getGanttFieldManager();
		IProjectBean project = issue.getProjectObject();
		JiraTask task = new JiraTask(project);
		task.setId(String.valueOf(issue.getId()));
		// The task enters the list before its fields are set, so lookups by its id during the rest
		// of the build, including the sub-task recursion at the end, find it.
		if (list != null) {
			list.add(task);
		}
		task.setName(issue.getSummary());
		task.setIssue(issue);
		Collection<IVersionBean> fixVersions = issue.getFixVersions();
		task.setParentVersions(fixVersions);
		// set schedule issues
		if (GanttUtil.isFixedScheduledIssue(issue)) {
			boolean frozen = DependencyUtil.hasCompletedDependedIssue(issue) || issue.hasWorklog()
					|| issue.isFixedIssue();
			if (frozen) {
				// If(dependedIssues has been completed or if issue has
				// logWork or the issue is completed),the issue will be
				// Frozen.
				task.setScheduled(ScheduledIssueType.Frozen.name());
			} else {
				task.setScheduled(ScheduledIssueType.Fixed.name());
			}
		} else {
			task.setScheduled(ScheduledIssueType.Auto.name());
		}
		// set resources
		Double units = fields.getUnit(issue, null);
		// Without a units field value, units are derived from the original estimate over the
		// planned working span, only for fixed-scheduled issues with a custom start date and some
		// end date.
		if (units == null) {
			Long originalEstimate = issue.getOriginalEstimate();
			if (originalEstimate != null && GanttUtil.isFixedScheduledIssue(issue)) {
				IssueTimeTypeManager timeTypeManager = ganttScheduler.getModule().getTimeTypeManager();
				Timestamp endDate = fields.getCustomEndDate(issue);
				Timestamp startDate = fields.getCustomStartDate(issue);
				// The end date falls back from the custom field to the due date and then to the
				// resolution date.
				if (endDate == null) {
					endDate = issue.getDueDate();
				}
				if (endDate == null) {
					endDate = issue.getResolutionDate();
				}
				if (endDate != null && startDate != null) {
					Calendar startCalendar = GregorianCalendar.getInstance();
					startCalendar.setTime(startDate);
					Calendar endCalendar = GregorianCalendar.getInstance();
					endCalendar.setTime(endDate);
					DateTimeUtil.toLoadingEndTime(endCalendar);
					// The span is measured in the assignee's working time, with the free-time flag
					// passed on to calcEstimate.
					IWorkingDaySetting helper = ganttScheduler.getModule().getWorkingDayHelper(issue.getAssignee());
					long plannedDuration = helper.calcEstimate(startCalendar, endCalendar,
							timeTypeManager.isFreeTimeIssue(issue));
					if (plannedDuration != 0) {
						// Long division truncates before the cast: an estimate of 10 over a span
						// of 30 gives 1000 / 30 = 33 units; an estimate larger than the span is
						// capped at 100.
						units = (double) (originalEstimate * 100 / plannedDuration);
						if (units > 100) {
							units = 100D;
						}
					}
				}
			}
		}
		// Any case left without units, including a zero planned span, defaults to 100.
		if (units == null) {
			units = 100D;
		}
		task.setUnits(units.intValue());
		// set completed
		boolean isFixedDuration = false;
		Integer percent = fields.getDone(issue, null);
		Long total = null;
		// Without a done field value, percent comes from time tracking: spent 30 with estimate 90
		// gives total 120 and 30 * 100 / 120 = 25 percent.
		if (percent == null) {
			Long timeSpentLong = issue.getTimeSpent();
			if (timeSpentLong != null) {
				Long estimateLong = issue.getEstimate();
				if (estimateLong != null) {
					// A non-positive estimate falls back to the original estimate as total; a
					// missing or zero total leaves percent unset.
					if (estimateLong <= 0) {
						total = issue.getOriginalEstimate();
					} else {
						total = estimateLong + timeSpentLong;
					}
					if (total != null && total > 0) {
						isFixedDuration = true;
						percent = (int) (timeSpentLong * 100 / total);
					}
				}
			}
			// A completed issue is 100 percent whatever was logged.
			if (GanttUtil.isCompleted(issue)) {
				percent = 100;
			}
		} else {
			// A value from the done field marks the task's percent as fixed.
			task.setFixedDone();
		}
		// percent can still be null here when there is no done field, no usable time tracking and
		// the issue is not completed.
		task.setLocalPercentDone(percent);
		Long duration = null;
		// When time tracking gave no total, the original estimate is used and marks the duration
		// fixed; failing that, the scheduler supplies it without that mark.
		if (total == null) {
			total = issue.getOriginalEstimate();
			if (total == null) {
				total = ganttScheduler.getDuration(issue, false);
			} else {
				isFixedDuration = true;
			}
		}
		// Zero units become 1 to avoid dividing by zero, which makes the duration 100 times the
		// total.
		if (units == 0) {
			units = 1D;
		}
		if (total != null) {
			// Duration scales the work by the allocation: total 40 at 50 units gives 40 * 100 / 50
			// = 80.
			duration = (long) (total * 100 / units);
			task.setLocalDuration(duration);
		}
		if (isFixedDuration) {
			task.setFixedDuration();
		}
		calAndCacheGanttDate(ganttScheduler, issue, task, duration, list);
		return task;
	}

	protected void calAndCacheGanttDate(GanttScheduler ganttScheduler, IIssueBean issue, JiraTask task, Long duration,
			JiraTaskList list) {
		String id = task.getId();
		boolean isProxy = false;
		// An id with a hyphen after its first character marks a proxy task, which gets dates but
		// no sub-task expansion.
		if (id != null && id.indexOf('-') > 0) {
			isProxy = true;
		}

		GanttAppContext.getInstance().getTaskCache();

		// A task without a duration is scheduled with zero.
		if (duration == null) {
			duration = 0L;
		}
		IStateManager stateManager = ganttScheduler.getModule().getStateManager();
		boolean baseline = stateManager.isBaseline();
		ganttScheduler.setGanttDates(task, issue, baseline, duration, list);
		if (!isProxy) {
			processSubTasks(ganttScheduler, task, issue, list);
		}
	}

	protected JiraTaskList addChildNodes(GanttScheduler ganttScheduler, JiraTask task, JiraTaskList list,
			Set<String> ids) {
		// Walks the child tree depth first; ids records every visited id so each child is handled
		// once even when reached twice.
		List<JiraTask> childs = task.getChildtasks();
		if (list != null) {
			// A task with no children yet has them built from its sub-task issues instead.
			if (childs.isEmpty()) {
				processSubTasks(ganttScheduler, task, task.getIssue(), list);
				return list;
			} else {
				for (JiraTask child : childs) {
					String childId = child.getId();
					if (!ids.contains(childId)) {
						ids.add(childId);
					} else {
						continue;
					}

					JiraTask exist = list.findById(childId);
					// A parentless task already in the list is attached here; otherwise the child
					// is added only when its issue is part of the input.
					if (exist != null && exist.getParentId() == null) {
						task.addChildren(exist);
					} else if (list.isPartOfInput(child.getIssue())) {
						list.add(child);
					}

					addChildNodes(ganttScheduler, child, list, ids);
				}

				IIssueBean issue = task.getIssue();
				if (issue != null) {
					// Sub-task issues come next; ones missing from the list and part of the input
					// get new task models attached to this task.
					List<IIssueBean> subTasks = IssueLinkHelper.getSubTasks(issue);
					for (IIssueBean subTask : subTasks) {
						String id = String.valueOf(subTask.getId());
						if (!ids.contains(id)) {
							ids.add(id);
						} else {
							continue;
						}

						JiraTask child = list.findById(id);
						if (child != null && child.getParentId() == null) {
							task.addChildren(child);
						} else if (list.isPartOfInput(subTask)) {
							child = createTaskModel(ganttScheduler, subTask, list);
							task.addChildren(child);
							list.add(child);
						}
						if (child != null) {
							addChildNodes(ganttScheduler, child, list, ids);
						}
					}
				}
			}
		}

		return list;
	}

	protected void processSubTasks(GanttScheduler ganttScheduler, JiraTask parent, IIssueBean parentIssue,
			JiraTaskList list) {
		Collection<IIssueBean> childIssues = IssueLinkHelper.getSubTasks(parentIssue);
		if (childIssues != null) {
			for (Iterator<IIssueBean> lit = childIssues.iterator(); lit.hasNext();) {
				IIssueBean current = lit.next();
				// With a list, sub-tasks outside the input are skipped; without one, every
				// sub-task gets a new model.
				if (list != null && !list.isPartOfInput(current)) {
					continue;
				}
				JiraTask task = null;
				if (list != null) {
					task = list.findById(String.valueOf(current.getId()));
				}
				if (task == null) {
					task = createTaskModel(ganttScheduler, current, list);
				} else if (task.getParentId() != null) {
					continue;
				}
				parent.addChildren(task);
				if (list != null) {
					list.add(task);
				}
			}
		}
		// Runs after every child is attached, so the parent is updated from its full set of
		// children, even when there are none.
		parent.updateFromChildren(ganttScheduler);
	}

}
