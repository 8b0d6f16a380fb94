/*
 * Builds the JSON sent to the Gantt chart for one project. loadChart fills any missing start and
 * end date from the state manager's loading interval, unless the full automatic preset is
 * selected, then calls fetchGanttData, which runs either a saved filter or a built query, filters
 * by label, turns the issues into tasks and gathers their projects. The result is serialized as
 * task data alone when init is "false", otherwise together with system data, saved state and
 * project updates.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.JiraTaskList;
import com.obvelin.jira.model.VersionModelUtil;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.util.CommonUtil;
import com.obvelin.jira.util.DateTimeUtil;
import com.obvelin.jira.util.GHIntegrationUtil;
import com.obvelin.jira.util.JiraUtil;
import com.obvelin.jira.util.JsonUtil;
import com.obvelin.jira.util.SearchUtil;
import com.obvelin.jira.util.SystemJson;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import net.sf.json.JSONObject;

public class GanttChartContentProvider extends AbstractGanttContentProvider {

	public static GanttChartContentProvider newInstance() {
		return new GanttChartContentProvider();
	}

	public String loadChart(Module module, String projectId, String init, Date startDate,
			Date endDate, Collection<Object> sprintCollector) {
		IStateManager stateManager = module.getStateManager();
		String ganttchartState = stateManager.toJsonString();
		// With FULL_AUTO_PRESET the dates stay as given, possibly null, and go unchanged into the
		// query. Otherwise the start calendar is moved to its week's first day before use, and
		// each stored bound replaces only a null argument.
		if (!GanttConstants.FULL_AUTO_PRESET.equals(stateManager.selectedPresetView())) {
			Calendar startLoadingCalendar = stateManager.getLoadingStartTime();
			DateTimeUtil.toWeekFirstDay(startLoadingCalendar);
			if (startDate == null) {
				startDate = startLoadingCalendar.getTime();
			}
			Calendar endLoadingCalendar = stateManager.getLoadingEndTime();
			if (endDate == null) {
				endDate = endLoadingCalendar.getTime();
			}
		}
		// projectId must be non-empty here: fetchGanttData returns null for a null or empty id,
		// and its result is used on the next line.
		LoadingData loadingData = fetchGanttData(module, projectId, startDate, endDate,
				sprintCollector);

		String ganttData = loadingData.getGanttData(module);

		// Only the text "false", in any case, takes this short path; null or any other value goes
		// on to build system data. For example "FALSE" returns an object holding only ganttData.
		if ("false".equalsIgnoreCase(init)) {
			JSONObject object = new JSONObject();
			object.put("ganttData", ganttData);
			return object.toString();
		}
		if (AppLogger.isDebugEnabled()) {
			AppLogger.log("System Data creating.", module);
		}
		SystemJson systemJson = new SystemJson(module);
		IProjectBean project = JiraUtil.getProject(projectId);
		boolean baseline = stateManager.isBaseline();
		String systemData = systemJson.createSystem(loadingData, sprintCollector, baseline,
				project.getId() + "");
		if (AppLogger.isDebugEnabled()) {
			AppLogger.log("System Data created.", module);
		}
		JSONObject object = new JSONObject();
		// An empty state string leaves the ganttchartState key out of the object, so the client
		// receives only the other three keys.
		if (!ganttchartState.equals("")) {
			object.put("ganttchartState", ganttchartState);
		}
		object.put("systemData", systemData);
		object.put("updateProjects", JsonUtil.toUpdateProjectsJSON(module, loadingData.getProjects()));
		object.put("ganttData", ganttData);
		return object.toString();
	}

	private LoadingData fetchGanttData(Module module, String projectId, Date startDate,
			Date endDate, Collection<Object> sprintCollector) {
		if (projectId == null || projectId.length() == 0) {
			return null;
		}
		IStateManager stateManager = module.getStateManager();
		String jqlQuery = "";
		try {
			// A non-negative filter id runs that saved filter's query with its owner; a negative
			// one builds a query for this single project and the given date range.
			long namedFilter = stateManager.getNamedFilter();
			if (namedFilter >= 0) {
				jqlQuery = SearchUtil
						.getFilterQueryById(namedFilter, stateManager.getFilterOwner());
			} else {
				jqlQuery = stateManager.buildQueryStr(new String[] { projectId }, startDate,
						endDate);
			}

			IUserBean user = JiraUtil.getRemoteUser();
			boolean settingMode = stateManager.isSettingMode();
			// Integer.parseInt throws for a non-numeric setting; that lands in the catch below and
			// is rethrown as a RuntimeException.
			int max = Integer.parseInt(stateManager.getMaxNumberOfIssues());

			Collection<IIssueBean> issues = null;
			// In setting mode, or when reporting with no remote user, no search runs and an empty
			// list continues through the same steps.
			if (settingMode || (module.isReporting() && JiraUtil.getRemoteUser() == null)) {
				issues = Collections.EMPTY_LIST;
			} else {
				AppLogger.log("Query: " + jqlQuery, module);
				issues = SearchUtil.findIssues(user, jqlQuery, max);
				AppLogger.log("Query: " + issues.size(), module);
			}

			issues = CommonUtil.filterLabels(issues, stateManager.selectedLabels());
			AppLogger.log("Labels filtering.", module);

			collectMissingContainers(issues);

			if (sprintCollector != null && GHIntegrationUtil.isGreenHopperEnabled()) {
				GHIntegrationUtil.updateSprintByIssues(sprintCollector, issues);
			}
			JiraTaskList tasks = loadTasks(module, issues);
			AppLogger.log("Task loading.", module);

			// The project set starts from each task's issue project and then adds the requested
			// project, so the requested project is included even when no issue was found.
			HashSet<IProjectBean> projects = new HashSet<IProjectBean>();
			for (JiraTask jiraTask : tasks.getList()) {
				IIssueBean issue = jiraTask.getIssue();
				if (issue != null) {
					IProjectBean project = issue.getProjectObject();
					projects.add(project);
				}
			}
			IProjectBean project = JiraUtil.getProject(projectId);
			if (project != null) {
				projects.add(project);
			}
			if (!projects.isEmpty()) {
				JiraUtil.updateProjects(module, projects, tasks);
			}
			// Called even when the set is empty, unlike updateProjects just above.
			VersionModelUtil.addUnreleasedVersionModels(module, projects, tasks);
			LoadingData loadingData = new LoadingData();
			loadingData.setTasks(tasks);
			loadingData.setProjects(projects);
			return loadingData;
		} catch (Exception e) {
			// The new RuntimeException carries only the original message, not the cause, so the
			// stack trace printed here is the only record of it.
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}
}
