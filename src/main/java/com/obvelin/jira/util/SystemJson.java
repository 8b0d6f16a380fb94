package com.obvelin.jira.util;

import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.ondemand.JiraConnectionInfo;
import com.obvelin.jira.ondemand.rest.RestAdapterFactory;
import com.obvelin.jira.ondemand.rest.client.api.domain.LicenseStatus;
import com.obvelin.jira.plugins.AppLogger;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.plugins.LoadingData;
import com.obvelin.jira.workingday.WorkingDayHelper;

import java.util.Calendar;
import java.util.Collection;

import net.sf.json.JSONObject;

/**
 * Start-up data of a chart page ("systemData") and the licence flags of a module.
 * <p>
 * Licence: the Jira site must hold a valid licence of the add-on. Both sources must agree: the
 * "lic" parameter Jira adds to the page URL ("active" or "none") and the licence status Jira
 * returns for the add-on (GET /rest/atlassian-connect/latest/license). Without a connection,
 * with "lic" other than "active", when the status cannot be read or is not valid, the add-on is
 * neither valid nor activated and counts as expired.
 */
public class SystemJson {

	private static final String LICENCE_ACTIVE = "active";

	/**
	 * The licence status carries no end date, so a valid licence has no limit in days.
	 */
	private static final int UNLIMITED_DAYS = Integer.MAX_VALUE;

	private final Module module;

	/**
	 * Read once per instance: null when the site holds no valid licence.
	 */
	private LicenseStatus licence;

	private boolean licenceRead = false;

	public SystemJson(Module module) {
		this.module = module;
	}

	/**
	 * The status of the add-on's licence when the current site holds a valid one; null otherwise.
	 */
	private static LicenseStatus readValidLicence() {
		JiraConnectionInfo info = GanttAppContext.getInstance().getJiraConnectionInfo();
		if (info == null || !LICENCE_ACTIVE.equals(info.getLicense())) {
			return null;
		}
		LicenseStatus status;
		try {
			status = RestAdapterFactory.getInstance().getLicenseStatus();
		} catch (Exception e) {
			AppLogger.log(e);
			return null;
		}
		if (status == null || !status.isValid()) {
			return null;
		}
		return status;
	}

	/**
	 * Whether the current Jira site holds a valid licence of the add-on.
	 */
	public static boolean isLicenceValid() {
		return readValidLicence() != null;
	}

	private LicenseStatus getValidLicence() {
		if (!licenceRead) {
			licence = readValidLicence();
			licenceRead = true;
		}
		return licence;
	}

	public boolean isValid() {
		return getValidLicence() != null;
	}

	/**
	 * A valid licence that is not an evaluation licence.
	 */
	public boolean isActivated() {
		LicenseStatus status = getValidLicence();
		return status != null && !status.isEvaluation();
	}

	public boolean isMaintainExpired() {
		return getValidLicence() == null;
	}

	/**
	 * 0 without a valid licence.
	 */
	public int getRemainDays() {
		if (getValidLicence() == null) {
			return 0;
		}
		return UNLIMITED_DAYS;
	}

	/**
	 * The module's free flag (there is no free tier: always false).
	 */
	public boolean isFreeUser() {
		return module.isFree();
	}

	/**
	 * Whether the current user is one of the users the add-on is enabled for.
	 */
	public boolean isUserInList() {
		GanttConfiguration configuration = GanttAppContext.getInstance().getConfiguration();
		return configuration.isPluginEnableByUser(getCurrentUser(), module.isFree());
	}

	public IUserBean getCurrentUser() {
		return JiraUtil.getRemoteUser();
	}

	/**
	 * Start of the module's loading window; null in the full-auto preset, which loads without a
	 * window.
	 */
	public Calendar getStartLoadingCalendar() {
		IStateManager stateManager = module.getStateManager();
		if (GanttConstants.FULL_AUTO_PRESET.equals(stateManager.selectedPresetView())) {
			return null;
		}
		return stateManager.getLoadingStartTime();
	}

	/**
	 * End of the module's loading window; null in the full-auto preset.
	 */
	public Calendar getEndLoadingCalendar() {
		IStateManager stateManager = module.getStateManager();
		if (GanttConstants.FULL_AUTO_PRESET.equals(stateManager.selectedPresetView())) {
			return null;
		}
		return stateManager.getLoadingEndTime();
	}

	/**
	 * The full start-up data of a chart: the small system data of the page (moduleId, cts,
	 * currentUser, cacheEnabled, moduleContextData, context.shareContexts) plus the Jira metadata,
	 * settings and calendars the chart needs. loadingData may be null when loading failed; the
	 * chart then gets the data of no project, with the current user as the only user.
	 */
	public String createSystem(LoadingData loadingData, Collection<Object> sprints,
			boolean baseline, String moduleContextData) {
		GanttAppContext appContext = GanttAppContext.getInstance();
		GanttConfiguration configuration = appContext.getConfiguration();
		IUserBean currentUser = getCurrentUser();

		if (loadingData == null) {
			loadingData = new LoadingData();
		}
		Collection<IProjectBean> usedProjects = loadingData.getProjects();
		Collection<IUserBean> users = loadingData.getTaskUsers(true);

		JSONObject object = new JSONObject();
		object.put("moduleId", module.getId());
		object.put("cts", configuration.getCTS());
		object.put("currentUser", currentUser.getName());
		object.put("cacheEnabled", appContext.getPreference().isCacheEnabled());
		object.put("moduleContextData", moduleContextData);
		object.put("baseline", baseline);

		// {contextNames: [...], shareContexts: [...]}
		JSONObject context = JSONObject.fromObject(JsonUtil.getContextSettings(module));
		context.put("shareContexts", JsonUtil.getUserShareContexts(module, currentUser));
		object.put("context", context);

		object.put("preference", module.getPreference().toJson(module));
		object.put("projects", module.getProjectsJson(usedProjects, loadingData));
		object.put("issueTypes", JiraUtil.getIssueTypesJson(usedProjects
				.toArray(new IProjectBean[usedProjects.size()])));
		object.put("statuses", JiraUtil.getAllStatusesInJson());
		object.put("priorities", JiraUtil.getAllPrioritiesInJson());
		object.put("resolutions", JiraUtil.getAllResolutionsInJson());
		object.put("workflows", JiraUtil.toWorkflowsJSON(usedProjects));
		object.put("userGroups", JsonUtil.toUserGroupJSON());
		object.put("customFields", module.getFieldManager().getSelectedCustomFieldJson(module));
		object.put("allCustomFields", module.getFieldManager().getAllCustomFieldJson(usedProjects));
		object.put("sprints", GHIntegrationUtil.toSprintsJson(module, sprints));

		object.put("calendarTree", JsonUtil.getWorkingCalendarTreeJson());
		object.put("calendars", WorkingDayHelper.findAllJsonCalendar());
		object.put("defaultCalendar", configuration.getCurrentCalendar());
		object.put("personalCalendars", WorkingDayHelper.getPersonalCalendars(module, users));
		object.put("hoursPerDay", configuration.getHoursPerDay(module.isFree()));
		object.put("daysPerWeek", configuration.getDaysPerWeek(module.isFree()));
		object.put("dailyScheduleEmpty", configuration.isDailyScheduleEmpty(module.isFree()));

		object.put("i18n", JiraUtil.getI18NJson());
		return object.toString();
	}
}
