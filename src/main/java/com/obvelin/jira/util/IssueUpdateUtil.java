/*
 * Applies edits made in a Gantt view to issues: dates, estimates, issue type, assignee, priority,
 * summary, status, parent, project, group fields and deletion. Most entry points take the task id
 * as a string, load the issue with JiraUtil.getIssueObject, change it through setters and persist
 * it with updateIssue. The date methods write plan-date custom fields through the
 * GanttFieldManager when those are set up, and otherwise fall back to the due date. Every estimate
 * write goes through updateEstimate, which takes logged time into account. Group and parent
 * changes cascade to sub-tasks and record touched ids in a caller-supplied list through
 * TaskCacheUtil.collectCache.
 */
package com.obvelin.jira.util;

import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.api.IVersionBean;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.plugins.UserPreference;
import com.obvelin.jira.workingday.IWorkingDaySetting;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class IssueUpdateUtil {

	/**
	 * Sets the due date and the estimate from a start/end pair given as millisecond strings, plus
	 * an optional duration. An explicit duration wins over one computed from the dates. When
	 * either date is null, the dates are ignored, and the estimate comes only from the duration or
	 * stays null. The issue is always saved at the end, even when nothing was derived.
	 */
	private static void resizeWithoutPlanDate(GanttScheduler ganttScheduler,
			IIssueBean issue, String startDate, String endDate, String duration) {
		Long originalEstimate = null;
		// A null or empty duration leaves the estimate null so it can be derived below. A
		// non-numeric duration throws NumberFormatException, which is not caught here.
		if (duration != null && duration.length() > 0) {
			originalEstimate = Long.parseLong(duration);
		}
		if (startDate != null && endDate != null) {
			boolean isFreeTime = ganttScheduler.getModule().getTimeTypeManager().isFreeTimeIssue(issue);
			long endInitialValue = Long.parseLong(endDate);
			long startInitialValue = Long.parseLong(startDate);
			Calendar startCalendar = GregorianCalendar.getInstance();
			startCalendar.setTimeInMillis(startInitialValue);
			Calendar endCalendar = GregorianCalendar.getInstance();
			endCalendar.setTimeInMillis(endInitialValue);
			
			IUserBean u = issue.getAssignee();
			// The working-day helper is chosen per assignee, so two assignees can yield different
			// estimates for the same date range.
			IWorkingDaySetting helper = ganttScheduler.getModule().getWorkingDayHelper(u);

			if(originalEstimate == null) {
				originalEstimate = helper.calcEstimate(startCalendar, endCalendar, isFreeTime);
			}

			// Scale the estimate by the assigned units (percentage)
			Double units = GanttAppContext.getInstance().getGanttFieldManager().getUnit(issue, null);
			// The percentage applies to both a parsed duration and a computed one, and the cast
			// truncates the result. For example, an estimate of 1000 at 50 units gives 1000 * 50 /
			// 100 = 500, and 333 at 50 gives 166.
			if (units != null) {
				originalEstimate = (long) (originalEstimate * units / 100);
			}

			Timestamp dueDate = new Timestamp(endCalendar.getTimeInMillis());
			// When a custom end field is configured, the due date is left as it was and only the
			// estimate is written.
			if (GanttAppContext.getInstance().getConfiguration().getCustomEndField() == null) {
				issue.setDueDate(dueDate);
			}
		}

		updateEstimate(issue, originalEstimate);
		issue.updateIssue(false);
	}

	/**
	 * A null start or end removes the matching plan date, and any non-null bound is passed to
	 * updatePlanDate. Unlike updateStartDateDetail, this method does not check hasPlanDate first,
	 * and it always goes on to resizeWithoutPlanDate for the due date and estimate.
	 */
	public static IIssueBean resizeTaskDate(GanttScheduler ganttScheduler, String taskId,
			String startDate, String endDate, String duration) {
		CustomFieldUtil.GanttFieldManager fieldManager = GanttAppContext.getInstance().getGanttFieldManager();
		// A non-numeric taskId throws here, before any change is made. The result is not
		// null-checked before the field manager uses it.
		IIssueBean issue = JiraUtil.getIssueObject(Long.parseLong(taskId));
		if (startDate == null) {
			fieldManager.removePlanStartDate(issue);
		}
		if (endDate == null) {
			fieldManager.removePlanEndDate(issue);
		}
		if (startDate != null || endDate != null) {
			fieldManager.updatePlanDate(issue, startDate, endDate);
		}
		resizeWithoutPlanDate(ganttScheduler, issue, startDate, endDate, duration);
		return issue;
	}

	/**
	 * Converts the duration text to a number with DateTimeUtil.getLongDuration. That call gets two
	 * flags: the inverse of the issue's free-time status, and the module's isFree setting. The
	 * value is then stored through updateEstimate. A save failure is only printed, and the issue
	 * is returned either way. For an unknown id, null is returned.
	 */
	public static IIssueBean updateDurationDetail(GanttScheduler ganttScheduler,
			String taskId, String duration, String startDate) {
		IIssueBean issue = JiraUtil.getIssueObject(Long.parseLong(taskId));
		if (issue != null) {
			Module module = ganttScheduler.getModule();
			boolean isFreeTime = module.getTimeTypeManager().isFreeTimeIssue(issue);
			long currentEstimate = DateTimeUtil.getLongDuration(duration, !isFreeTime, module.isFree());

			updateEstimate(issue, currentEstimate);

			try {
				issue.updateIssue(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return issue;
	}

	/**
	 * Update a subTask to a normal task
	 */
	public static void updateIssueToStandardType(Module module, IIssueBean issue,
			String issueType, boolean isUpdateIssue) {
		try {
			// The type is chosen in this order: the explicit argument, then the user's default
			// standard type, then the first standard type available in the project. If none of
			// these yields a non-empty id, the issue is left untouched.
			String type = "";
			if (issueType != null && issueType.length() > 0) {
				type = issueType;
			} else {
				UserPreference pref = module.getPreference();
				type = pref.getDefaultStandardIssueType();
				if (type == null || type.trim().length() == 0) {
					type = JiraUtil.getFirstAvailableStandardIssueType(issue
							.getProjectObject());
				}
			}
			if (type != null && type.length() > 0) {
				issue.setIssueTypeId(type);
				// The true flag matches the isSendEmail argument that changeIssueProject passes to
				// updateIssue. Any exception is printed and swallowed, so callers cannot tell
				// whether the change happened.
				if (isUpdateIssue) {
					issue.updateIssue(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same resolution order as updateIssueToStandardType, but it uses the preference's default
	 * sub-task type and the project's first available sub-task type.
	 */
	public static void updateIssueToSubType(Module module, IIssueBean issue,
			String issueType, boolean isUpdateIssue) {
		try {
			String type = "";
			if (issueType != null && issueType.length() > 0) {
				type = issueType;
			} else {
				UserPreference pref = module.getPreference();
				type = pref.getDefaultSubIssueType();
				if (type == null || type.trim().length() == 0) {
					type = JiraUtil.getFirstAvailableSubIssueType(issue
							.getProjectObject());
				}
			}
			if (type != null && type.length() > 0) {
				issue.setIssueTypeId(type);
				if (isUpdateIssue) {
					issue.updateIssue(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no logged time, the original and remaining estimates both take the new value, which may
	 * be null. With logged time, the original estimate is kept and only the remaining estimate
	 * changes, clamped at zero. For example, 10000 with 3000 spent leaves 7000; 2000 with 3000
	 * spent leaves 0; a null estimate leaves 0.
	 */
	private static void updateEstimate(IIssueBean issue, Long currentEstimate) {
		Long timeSpent = issue.getTimeSpent();
		if (timeSpent == null || timeSpent == 0) {
			issue.setOriginalEstimate(currentEstimate);
			issue.setEstimate(currentEstimate);
		} else {
			if (currentEstimate == null) {
				issue.setEstimate(0L);
			} else {
				long remain = currentEstimate - timeSpent;
				issue.setEstimate(remain < 0 ? 0 : remain);
			}
		}
	}

	/**
	 * Recomputes the due date by running the scheduler forward from the new start over the issue's
	 * current duration. The start itself is not stored here. Parse or scheduling errors are
	 * printed, and the issue is then not saved.
	 */
	private static void updateStartDateDetailWithoutPlanDate(GanttScheduler ganttScheduler,
			String startDate, IIssueBean issue) {
		try {
			Calendar startCalendar = DateTimeUtil.newCalendar(new Timestamp(Long
					.parseLong(startDate)));

			Calendar dueCalendar = ganttScheduler.calcGanttDate(startCalendar,
					ganttScheduler.getDuration(issue, true), GanttUtil.POSITIVE_DIRECTION,
					issue, true);
			issue.setDueDate(new Timestamp(dueCalendar.getTimeInMillis()));
			issue.updateIssue(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update due date when the start date changes
	 */
	public static IIssueBean updateStartDateDetail(GanttScheduler ganttScheduler,
			String taskId, String startDate) {
		// When plan dates are configured and updatePlanDate reports success, only the plan start
		// changes. If the update fails or plan dates are not configured, the due date is
		// recalculated instead.
		IIssueBean issue = JiraUtil.getIssueObject(Long.parseLong(taskId));
		if (GanttAppContext.getInstance().getConfiguration().hasPlanDate()) {
			if (GanttAppContext.getInstance().getGanttFieldManager().updatePlanDate(issue, startDate, null)) {
				return issue;
			}
		}
		updateStartDateDetailWithoutPlanDate(ganttScheduler, startDate, issue);
		return issue;
	}

	/**
	 * Update end date, using the plan end date when configured, otherwise the due date.
	 */
	public static IIssueBean updateEndDateDetail(GanttScheduler ganttScheduler,
			String taskId, String endDate) {
		// The fallback works like updateStartDateDetail. With plan dates configured, a null
		// endDate removes the plan end and a value updates it, and either one returns early only
		// when it succeeds. Otherwise the due date is cleared or set from the millisecond string.
		IIssueBean issue = JiraUtil.getIssueObject(Long.parseLong(taskId));
		CustomFieldUtil.GanttFieldManager fieldManager = GanttAppContext.getInstance().getGanttFieldManager();
		if (GanttAppContext.getInstance().getConfiguration().hasPlanDate()) {
			if (endDate == null) {
				if (fieldManager.removePlanEndDate(issue)) {
					return issue;
				}
			} else {
				if (fieldManager.updatePlanDate(issue, null, endDate)) {
					return issue;
				}
			}
		}
		
		// A non-numeric endDate ends in the empty NumberFormatException branch without saving or
		// printing. Other failures are printed. The issue is returned in every case.
		try {
			if (endDate == null) {
				issue.setDueDate(null);
			} else {
				issue.setDueDate(new Timestamp(Long.parseLong(endDate)));
			}
			
			issue.updateIssue(false);
		} catch (NumberFormatException e) {

		} catch (Exception e) {
			e.printStackTrace();
		}
		return issue;
	}

	/**
	 * Clear plan dates and due date so the task is scheduled automatically
	 */
	public static IIssueBean setAutoScheduleDetail(Module module, String taskId) {
		// Unlike the date methods, this checks hasPlanDate on the module's field manager for this
		// particular issue rather than the global configuration. The due date is cleared and saved
		// whether or not plan dates existed.
		IIssueBean issue = JiraUtil.getIssueObject(Long.parseLong(taskId));
		CustomFieldUtil.GanttFieldManager fieldManager = module.getFieldManager();
		if(fieldManager.hasPlanDate(issue)) {
			fieldManager.removePlanEndDate(issue);
			fieldManager.removePlanStartDate(issue);
		}
		try {
			issue.setDueDate(null);
			issue.updateIssue(false);
		} catch (NumberFormatException e) {

		} catch (Exception e) {
			e.printStackTrace();
		}
		return issue;
	}

	/**
	 * Update assignee
	 * 
	 * @param userId
	 */
	public static String setTaskAssignee(String taskId, String userId) {
		// Returns "" on success, a localized not-found message for an unknown id, or the
		// exception's message. A non-numeric taskId throws before the try block.
		IIssueBean issue = JiraUtil.getIssueObject(Long.parseLong(taskId));
		try {
			if (issue == null) {
				return JiraUtil.getI18NText("gantt.error.issue.notFound", taskId);
			}
			// A null, blank or GanttConstants.UNASSIGNED_ID value means unassigned, so
			// setAssignee(null) is used instead of an id.
			if (userId == null || userId.trim().length() == 0 || userId.equals(GanttConstants.UNASSIGNED_ID)) {
				issue.setAssignee(null);
			} else {
				issue.setAssigneeId(userId);
			}
			issue.updateIssue(false);
			
		} catch (Exception e) {
			return e.getMessage();
		}
		return "";
	}

	/**
	 * Update priority
	 * 
	 * @param priorityId
	 */
	public static String setTaskPriority(String taskId, String priorityId) {
		// Same return contract as setTaskAssignee. A null or blank priorityId clears the priority.
		IIssueBean issue = JiraUtil.getIssueObject(Long.parseLong(taskId));
		try {
			if (issue == null) {
				return JiraUtil.getI18NText("gantt.error.issue.notFound", taskId);
			}
			if (priorityId == null || priorityId.trim().length() == 0) {
				issue.setPriorityId(null);
			} else {
				issue.setPriorityId(priorityId);
			}
			issue.updateIssue(false);
		} catch (Exception e) {
			return e.getMessage();
		}
		return "";
	}

	/**
	 * Update summary
	 * @param taskId
	 * @param summary
	 */
	public static String setSummary(String taskId, String summary) {
		// A blank summary is skipped without saving, and "" is returned as if the update had
		// succeeded.
		IIssueBean issue = JiraUtil.getIssueObject(Long.parseLong(taskId));
		try {
			if (issue == null) {
				return JiraUtil.getI18NText("gantt.error.issue.notFound", taskId);
			}
			if (summary == null || summary.trim().length() == 0) {
				return "";
			}
			issue.setSummary(summary);
			issue.updateIssue(false);
			
		} catch (Exception e) {
			return e.getMessage();
		}
		return "";
	}

	/**
	 * Update status
	 * 
	 * @param oldstatus
	 * @param status
	 */
	public static String setTaskStatus(String taskId, String status, String oldstatus) {
		// For a non-blank status, changeStatus gets both the new and the previous status before
		// the save. A blank status only calls setStatus(null), with no updateIssue call in that
		// branch.
		IIssueBean issue = JiraUtil.getIssueObject(Long.parseLong(taskId));
		try {
			if (issue == null) {
				return JiraUtil.getI18NText("gantt.error.issue.notFound", taskId);
			}
			if (status == null || status.trim().length() == 0) {
				issue.setStatus(null);
			} else {
				issue.changeStatus(status, oldstatus);
				issue.updateIssue(false);
			}
		} catch (Exception e) {
			return e.getMessage();
		}
		return "";
	}

	/**
	 * Delete an issue together with all of its sub tasks
	 * 
	 * @param parentIssue
	 */
	public static void deepDeleteTasks(IIssueBean parentIssue) {
		// Deletes depth-first, in post-order, so every sub-task is removed before its parent. The
		// recursion is as deep as the sub-task nesting.
		if(parentIssue == null) {
			return;
		}
		List<IIssueBean> childIssues = IssueLinkHelper.getSubTasks(parentIssue);
		if(childIssues != null && childIssues.size() > 0){
			for(IIssueBean child : childIssues) {
				deepDeleteTasks(child);
			}
		}
		deleteTaskDetail(parentIssue.getId());
	}

	/**
	 * delete issue
	 * 
	 * @return
	 */
	private static IIssueBean deleteTaskDetail(Long taskId) {
		// Reloads the issue by id before deleting. A failed delete is printed, and the reloaded
		// issue is still returned.
		IIssueBean issue = JiraUtil.getIssueObject(taskId);
		try {
			issue.deleteIssue(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return issue;
	}

	/**
	 * Moves the issue and all its sub-tasks into the target project. Each one gets a new key made
	 * of the project key and the next number, for example "ABC" and 42 give "ABC-42". The returned
	 * list holds the parent first, then the sub-tasks in the order getAllSubTasks gives them. Any
	 * exception returns null, even if some issues were already stored.
	 */
	public static ArrayList<IIssueBean> changeIssueProject(IIssueBean issue,
			String oldProjectId, String newProjectId, boolean isSendEmail) {
		ArrayList<IIssueBean> projectChangeIssues = new ArrayList<IIssueBean>();
		try {
			IProjectBean targetProject = JiraUtil
					.getProjectByField(newProjectId);
			long nextId = targetProject.getNextProjectId();
			String issueKey = targetProject.getKey() + "-" + nextId;
			List<String> types = targetProject.getStandardIssueTypesId();
			// If the target project lists standard types and the current type is not among them,
			// the first listed type is used. An empty list leaves the type as it is.
			if (types.size() > 0) {
				if (!types.contains(issue.getIssueTypeId())) {
					issue.setIssueTypeId(types.get(0));
				}
			}
			issue.setKey(issueKey);
			issue.setProjectId(targetProject.getId());
			issue.setUpdated(new Timestamp(System.currentTimeMillis()));
			// store() runs before updateIssue, both for the parent here and for each sub-task
			// below.
			issue.store();
			issue.updateIssue(isSendEmail);
			projectChangeIssues.add(issue);

			List<IIssueBean> allSubTasks = JiraUtil.getAllSubTasks(
					new ArrayList<IIssueBean>(), issue);
			for (IIssueBean subTask : allSubTasks) {
				// Each sub-task is reloaded by id and makes its own getNextProjectId call, so key
				// numbers are taken one issue at a time.
				IIssueBean child = JiraUtil.getIssueObject(subTask.getId());
				nextId = targetProject.getNextProjectId();
				issueKey = targetProject.getKey() + "-" + nextId;
				child.setKey(issueKey);
				child.setProjectId(targetProject.getId());
				List<String> subTypes = targetProject.getSubtaskTypesId();
				if (subTypes.size() > 0) {
					if (!subTypes.contains(child.getIssueTypeId())) {
						child.setIssueTypeId(subTypes.get(0));
					}
				}
				child.store();
				child.updateIssue(isSendEmail);
				projectChangeIssues.add(child);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return projectChangeIssues;
	}

	/**
	 * Update parent changes
	 * 
	 * @param newParentId
	 * @param affectedIssueIds
	 */
	public static boolean changeIssueParent(Module module, IIssueBean issue,
			String oldParentId, String newParentId, String issueType,
			List<String> affectedIssueIds, boolean isUpdateIssue) {
		// Returns false only when the new parent does not allow sub-tasks or an exception occurs.
		// Both old and new parent ids are added to affectedIssueIds so their cached rows can be
		// refreshed. An empty new parent with an empty old parent changes nothing and returns
		// true.
		try {
			if (newParentId == null || newParentId.length() == 0) {
				if (oldParentId != null && oldParentId.trim().length() > 0) {
					IssueLinkHelper.removeChildLink(Long.parseLong(oldParentId), issue.getId());
					TaskCacheUtil.collectCache(oldParentId, affectedIssueIds);
					// Detaching a sub-task from its parent converts it to a standard type and
					// returns at once.
					if (issue.isSubTask()) {
						updateIssueToStandardType(module, issue, issueType, isUpdateIssue);
						return true;
					}
				}
			} else {
				if (IssueLinkHelper.isEnableCreateSubtask(Long.parseLong(newParentId))) {
					if (oldParentId != null && oldParentId.trim().length() > 0) {
						IssueLinkHelper.removeChildLink(Long.parseLong(oldParentId), issue.getId());
						TaskCacheUtil.collectCache(oldParentId,
								affectedIssueIds);
					}
					// If addChildLink reports failure and the issue is still a sub-task, it is
					// converted to a standard type, so it does not stay a sub-task without a
					// parent.
					if (!IssueLinkHelper.addChildLink(module, Long.parseLong(newParentId), issue, issueType, isUpdateIssue)) {
						if (issue.isSubTask()) {
							updateIssueToStandardType(module, issue, issueType, isUpdateIssue);
						}
					}
					TaskCacheUtil.collectCache(newParentId, affectedIssueIds);
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	  /**
	   * Moves an issue to another group of the grouping named by groupBy, and cascades most
	   * groupings to all sub-tasks. Sub-tasks are saved one by one as they change, while the issue
	   * itself is saved once at the end, and only when isUpdateIssue is set. Returns false for a
	   * null issue or on any exception.
	   */
	  public static boolean changeIssueGroup(IIssueBean issue, String oldGroupId, String newGroupId, String groupBy, List<String> affectedIssueIds, boolean isUpdateIssue)
	  {
	    try {
	      // Ids whose first characters differ are treated as different kinds and the target is
	      // cleared. For example, old "a1" and new "b2" make newGroupId "", and so does "-1"
	      // below.
	      if ((newGroupId != null) && (newGroupId.length() > 0) && (oldGroupId != null) && (oldGroupId.length() > 0) && (newGroupId.charAt(0) != oldGroupId.charAt(0))) {
	        newGroupId = "";
	      }
	      if (issue == null) {
	        return false;
	      }
	      if ("-1".equals(newGroupId)) {
	        newGroupId = "";
	      }

	      
	      if (groupBy.equals(GanttConstants.GROUP_ASSIGNEES_ID)) {
	        if ((newGroupId.length() > 0) && (!GanttConstants.UNASSIGNED_ID.equals(newGroupId)))
	          issue.setAssigneeId(newGroupId);
	        else {
	          issue.setAssignee(null);
	        }

	        // Only sub-tasks that already have an assignee are changed, and they receive
	        // newGroupId as it is, even when it is "" or the unassigned id.
	        List<IIssueBean> subTasks = JiraUtil.getAllSubTasks(new ArrayList<IIssueBean>(), issue);
	        for (IIssueBean subTask : subTasks) {
	          IIssueBean subIssue = JiraUtil.getIssueObject(subTask.getId());
	          String assigneeId = subIssue.getAssigneeId();
	          if ((assigneeId != null) && 
	            (assigneeId.trim().length() > 0)) {
	            subIssue.setAssigneeId(newGroupId);
	            TaskCacheUtil.collectCache(subTask.getId() + "", affectedIssueIds);
	            subIssue.updateIssue(false);
	          }
	        }
	      }

	      if (groupBy.equals(GanttConstants.GROUP_ISSUETYPES_ID)) {
	        String id = issue.getIssueTypeId();
	        // Only the issue itself changes type here, with no cascade. A target type not listed
	        // in the project's standard types is replaced by the first listed type.
	        if ((newGroupId.length() > 0) && (!newGroupId.equals(id))) {
	          String newIssueTypeId = newGroupId;
	          List<String> types = issue.getProjectObject().getStandardIssueTypesId();
	          if (types.size() > 0) {
	            if (!types.contains(newIssueTypeId)) {
	              newIssueTypeId = types.get(0);
	            }
	          }
	          issue.setIssueTypeId(newIssueTypeId);
	        }
	      }
	      

	      if (groupBy.equals(GanttConstants.GROUP_COMPONENTS_ID)) {
	        issue.changeComponent(oldGroupId, newGroupId);

	        if ((newGroupId != null) && (newGroupId.trim().length() > 0)) {
	          List<IIssueBean> subTasks = JiraUtil.getAllSubTasks(new ArrayList<IIssueBean>(), issue);
	          for (IIssueBean subTask : subTasks) {
	            IIssueBean subIssue = JiraUtil.getIssueObject(subTask.getId());
	            Collection<Long> oldComponents = subIssue.getComponentIds();
	            if ((oldComponents != null) && (oldComponents.size() > 0)) {
	              for (Long cid : oldComponents) {
	                // A sub-task changes only if one of its component ids, turned into a string,
	                // equals oldGroupId.
	                if (oldGroupId.equals(cid + "")) {
	                  subIssue.changeComponent(cid + "", newGroupId);
	                  TaskCacheUtil.collectCache(subTask.getId() + "", affectedIssueIds);
	                  subIssue.updateIssue(false);
	                }
	              }
	            }
	          }
	        }

	      }

	      if (groupBy.equals(GanttConstants.GROUP_VERSIONS_ID)) {
	        changeIssueFixVersions(issue, oldGroupId, newGroupId);

	        if ((newGroupId != null) && (newGroupId.trim().length() > 0)) {
	          List<IIssueBean> subTasks = JiraUtil.getAllSubTasks(new ArrayList<IIssueBean>(), issue);
	          for (IIssueBean subTask : subTasks) {
	            IIssueBean subIssue = JiraUtil.getIssueObject(subTask.getId());
	            Collection<IVersionBean> fixVersions = subIssue.getFixVersions();
	            for (IVersionBean version : fixVersions) {
	              Long id = version.getId();
	              // Version group ids carry VersionUtil.VERSION_ID_PREFIX, so each sub-task
	              // version id is prefixed before it is compared with oldGroupId.
	              String vid = VersionUtil.VERSION_ID_PREFIX + id;
	              if (oldGroupId.equals(vid)) {
	                changeIssueFixVersions(subIssue, vid, newGroupId);
	                TaskCacheUtil.collectCache(subTask.getId() + "", affectedIssueIds);
	                subIssue.updateIssue(false);
	              }
	            }
	          }
	        }

	      }

	      if ((groupBy.equals(GanttConstants.GROUP_STATUSES_ID)) && 
	        (newGroupId != null) && (newGroupId.trim().length() > 0)) {
	        issue.changeStatus(newGroupId, oldGroupId);
	        List<IIssueBean> subTasks = JiraUtil.getAllSubTasks(new ArrayList<IIssueBean>(), issue);
	        for (IIssueBean subTask : subTasks) {
	          IIssueBean subIssue = JiraUtil.getIssueObject(subTask.getId());
	          String oldStatusId = subIssue.getStatusId();
	          // Each sub-task passes its own current status as the old status, not the parent's
	          // oldGroupId.
	          subIssue.changeStatus(newGroupId, oldStatusId);
	          TaskCacheUtil.collectCache(subTask.getId() + "", affectedIssueIds);
	          subIssue.updateIssue(false);
	        }
	      }

	      if (groupBy.equals(GanttConstants.GROUP_LABELS_ID)) {
	        issue.updateLabels(oldGroupId, newGroupId);

	        if ((newGroupId != null) && (newGroupId.trim().length() > 0)) {
	          List<IIssueBean> subTasks = JiraUtil.getAllSubTasks(new ArrayList<IIssueBean>(), issue);
	          for (IIssueBean subTask : subTasks) {
	            IIssueBean subIssue = JiraUtil.getIssueObject(subTask.getId());
	            Collection<String> labels = subIssue.getLabels();
	            if ((labels != null) && (labels.size() > 0)) {
	              for (String label : labels) {
	                // Only sub-tasks that carry the old label are relabelled.
	                if (oldGroupId.equals(label)) {
	                  subIssue.updateLabels(label, newGroupId);
	                  TaskCacheUtil.collectCache(subTask.getId() + "", affectedIssueIds);
	                  subIssue.updateIssue(false);
	                }
	              }
	            }
	          }
	        }

	      }

	      if (groupBy.equals(GanttConstants.GROUP_SPRINT_ID))
	      {
	        // newGroupId must be numeric here. An empty value makes parseLong throw, and the catch
	        // turns that into false. An unknown sprint is skipped without error.
	        Object sprintObject = GHIntegrationUtil.SprintService
	          .getSprintById(Long.parseLong(newGroupId));
	        if (sprintObject != null) {
	          Set<IIssueBean> set = new HashSet<IIssueBean>();
	          set.add(issue);
	          GHIntegrationUtil.SprintIssueService.addIssuesToSprint(
	            JiraUtil.getRemoteUser(), sprintObject, set);
	        }
	      }

	      if (isUpdateIssue)
	      {
	        issue.updateIssue(true);
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	      return false;
	    }
	    return true;
	  }

	  /**
	   * Replaces one fix version with another in the issue's collection and writes the collection
	   * back. Empty strings mean "none". For example, with versions {3,7}, old mapping to 3 and
	   * new to 9, the result is {7,9}; if new maps to 7, only 3 is removed, giving {7}. A new id
	   * that VersionUtil cannot resolve is not added.
	   */
	  private static void changeIssueFixVersions(IIssueBean issue, String oldVersion, String newVersion)
	    throws Exception
	  {
	    if (issue != null) {
	      Collection<IVersionBean> fixVersions = issue.getFixVersions();
	      boolean exist = false;
	      Long newVer = newVersion.length() > 0 ? Long.valueOf(VersionUtil
	        .transformVersionId(newVersion)) : null;
	      Long oldVer = oldVersion.length() > 0 ? Long.valueOf(VersionUtil
	        .transformVersionId(oldVersion)) : null;
	      if ((fixVersions != null) && (fixVersions.size() > 0)) {
	        // Removing through the iterator lets the old version be dropped during the same pass
	        // that checks whether the new one is already present.
	        for (Iterator<IVersionBean> it = fixVersions.iterator(); (it != null) && (it.hasNext());) {
	          IVersionBean v = it.next();
	          if ((newVer != null) && (v.getId().longValue() == newVer.longValue())) {
	            exist = true;
	          }
	          if ((oldVer != null) && (v.getId().longValue() == oldVer.longValue()))
	            it.remove();
	        }
	      }
	      IVersionBean versionBean;
	      if ((!exist) && 
	        (newVersion.length() > 0)) {
	        versionBean = VersionUtil.getVersion(newVer);
	        if (versionBean != null) {
	          fixVersions.add(versionBean);
	        }
	      }

	      issue.setFixVersions(fixVersions);
	    }
	  }
}
