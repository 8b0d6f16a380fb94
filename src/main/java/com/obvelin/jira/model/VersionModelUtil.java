/*
 * Builds version nodes in a Gantt task list. Each version becomes a JiraTask that is looked up or
 * created by its prefixed id. initVersionNode then attaches a leaf task, sets dates and
 * completion, and recurses into the parent version, so the version nodes form a chain.
 * updateVersionTask takes dates from the version, or from GHIntegrationUtil for granted projects,
 * and falls back to the leaf task when a date is missing.
 */
package com.obvelin.jira.model;

import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IVersionBean;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.util.DateTimeUtil;
import com.obvelin.jira.util.GHIntegrationUtil;
import com.obvelin.jira.util.VersionUtil;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

public class VersionModelUtil {
	/**
	 * Creates a node with only an id and a name; dates, schedule mode and children are filled in
	 * later by initVersionNode and updateVersionTask.
	 */
	public static JiraTask createSimpleVersionModel(IVersionBean version) {
		JiraTask version_task = new JiraTask(version.getProject());
		version_task.setId(VersionUtil.transToVersionId(String.valueOf(version.getId())));
		version_task.setName(version.getName());

		return version_task;
	}
	
	/**
	 * An existing node with the same prefixed id is reused, so repeated calls for one version
	 * gather every leaf under a single node.
	 */
	public static JiraTask createVersionNode(Module module, JiraTaskList taskList,
			IVersionBean version, JiraTask leafNode) {
		String full_id = new StringBuilder().append(VersionUtil.VERSION_ID_PREFIX).append(version.getId()).toString();
		JiraTask versiontask = taskList.findById(full_id);
		if (versiontask == null) { 
			versiontask = createSimpleVersionModel(version);
			taskList.add(versiontask);
		}

		initVersionNode(module, versiontask, taskList, version, leafNode);
		return versiontask;
	}
	

	public static void addUnreleasedVersionModels(Module module,
			Collection<IProjectBean> projects, JiraTaskList taskList) {
		if (projects == null || projects.size() <= 0)
			return;

		for (IProjectBean project : projects) {
			Collection<IVersionBean> versions = project
					.getUnreleasedVersions();
			for (IVersionBean version : versions) {
				String refId = new StringBuilder().append(VersionUtil.VERSION_ID_PREFIX).append(version.getId()).toString();
				JiraTask refTask = taskList.findById(refId);
				// Versions that already have a node in the list are skipped.
				if (refTask != null)
					continue;

				JiraTask versionModel = createVersionNode(
						module, taskList, version, null);
				taskList.add(versionModel);

				// The node was created without a leaf, so tasks already in the list that name it
				// as their parent are attached here, and each one feeds the node's dates.
				for (JiraTask task : taskList.getList()) {
					String parentId = task.getParentId();
					if (parentId != null
							&& parentId.equals(versionModel.getId())) {
						versionModel.addChildren(task);
						updateVersionTask(versionModel, version, task);
					}
				}
			}
		}
	}
	
	/**
	 * A known end date makes the node Fixed; without one it is Auto and stretched by leafNode. A
	 * null leafNode leaves missing dates unset.
	 */
	public static void updateVersionTask(JiraTask versionModel, IVersionBean version, JiraTask leafNode){
		IProjectBean project = version.getProject();
		Date start = version.getStartDate();
		Date end = version.getReleaseDate();
		// For granted projects the GH dates replace the version's own, even when the GH values are
		// null.
		if(GHIntegrationUtil.isProjectGranted(project.getId())){
			start = GHIntegrationUtil.getGHStartDate(
					project, version);
			end = GHIntegrationUtil.getGHEndDate(
					project, version);
			// The end becomes the GH start of the nearest ancestor that has one; for v -> p1 -> p2
			// where only p2 has a start, end is p2's start.
			if(end ==null){
				IVersionBean parent = GHIntegrationUtil.findParentVersion(version);
				while(parent != null){
					end = GHIntegrationUtil.getGHStartDate(
							project, parent);
					if(end != null){
						break;
					}
					parent = GHIntegrationUtil.findParentVersion(parent);
				}
			}
		}
		
		if (end != null) { 
			Calendar endTime = DateTimeUtil.newCalendar(end);
			DateTimeUtil.toLoadingEndTime(endTime);
			versionModel.setEndDate(endTime);
			versionModel.setScheduled(ScheduledIssueType.Fixed.name());
			versionModel.setFixedEndDate();
		} else {
			versionModel.setScheduled(ScheduledIssueType.Auto.name());
			if (leafNode != null) {
				versionModel.updateEndTime(leafNode);
			}
		}

		if (start != null) {
			versionModel.setStartDate(DateTimeUtil.newCalendar(start));
			versionModel.setFixedStartDate();
		} else {
			if (leafNode != null) {
				versionModel.updateStartTime(leafNode);
			}
		}
	}
	

	/**
	 * taskList must be non-null whenever the version has a parent, because createVersionNode looks
	 * the parent up in it.
	 */
	public static void initVersionNode(Module module, JiraTask versionModel,
			JiraTaskList taskList, IVersionBean version, JiraTask leafNode) {
		// Stops here if the leaf already belongs to this model, so its duration is not counted
		// twice.
		if (taskList != null && leafNode != null
				&& VersionUtil.containsModel(leafNode, taskList, versionModel)) {
			return;
		}
		// A leaf for an issue that already has a parent is left in place, and the node is not
		// updated.
		if (leafNode != null && leafNode.getIssue() != null
				&& leafNode.getParentId() != null) {
			return;
		}

		if (leafNode != null && leafNode.getParentId() == null) {
            versionModel.addChildren(leafNode);
		}

		if (taskList != null && leafNode != null)
			taskList.add(leafNode);

		updateVersionTask(versionModel, version, leafNode);

		if (leafNode != null) {
			versionModel.addWorkingDuration(leafNode);
		}

		if (version.isReleased()) {
			versionModel.setFixedDone();
			if (IStateManager.DONE_SCOPE_GLOBAL.equals(module.getStateManager()
					.getDoneScope())) {
				// Under the global done scope, a null or zero percent becomes 100; any other
				// percent is kept.
				Integer percent = versionModel.getPercentDone();
				if (percent == null || percent == 0) {
					versionModel.setLocalPercentDone(100);
				}
			}
			versionModel.setFixedEndDate();
			versionModel.setFixedStartDate();
		}
		
		Calendar finish = versionModel.getEndDate();
		if (finish != null) {
			Calendar start = versionModel.getStartDate();
			// If start is missing or equal to end, start is set to the beginning of the end's day
			// and the duration becomes 3600 times hours per day; with 8 hours per day that is
			// 28800.
			if (start == null || start.equals(finish)) {
				start = DateTimeUtil.newCalendar(finish.getTime());
				DateTimeUtil.setBeginningDayTime(start);
				versionModel.setStartDate(start);

				GanttConfiguration config = GanttAppContext.getInstance()
						.getConfiguration();
				versionModel.setLocalDuration((long) (3600 * config
						.getHoursPerDay(module.isFree())));
			}
		}
		
	    // Recursion climbs the parent chain until findParentVersion returns null.
	    IVersionBean parent = GHIntegrationUtil.findParentVersion(version);
	    if (parent != null) {
	      createVersionNode(module, taskList, parent, versionModel);
	    }
	}
}
