/*
 * Builds the JSON that drives a Gantt chart page, and leaves two steps to subclasses: supplying
 * the base module and loading chart data for a date range. refresh clones the module with a fresh
 * state manager from the client context and chooses a loading range. It then generates LoadingData
 * and packs the chart state, the chart data and either the full system data or the project updates
 * into one JSON string. The loaded data is cached in loadingData and filled lazily by
 * initialize(), which the data getters call; initModule clears it so the next access reloads. The
 * remaining getters forward license, preference and i18n queries to SystemJson, GanttAppContext or
 * JiraUtil.
 */
package com.obvelin.jira.actions;

import com.obvelin.jira.module.Module;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.plugins.LoadingData;
import com.obvelin.jira.util.DateTimeUtil;
import com.obvelin.jira.util.JiraUtil;
import com.obvelin.jira.util.JsonUtil;
import com.obvelin.jira.util.SystemJson;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import net.sf.json.JSONObject;

import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;

public abstract class GanttChartContextAction extends BaseAction implements ServletRequestAware,
		ServletResponseAware {

	/**
	 * Created in the constructor for getModule(), and replaced by initModule for the cloned
	 * module, so license and loading-calendar queries follow whichever module is current.
	 */
	protected SystemJson systemJson;

	// output
	protected Collection<Object> sprints;
	/**
	 * Cached result of generateGanttchartData; null means not loaded yet, and initModule sets it
	 * back to null.
	 */
	protected LoadingData loadingData;

	/**
	 * Holds either the base module itself, set lazily by getModule, or a clone of it made by
	 * initModule.
	 */
	protected Module module;

	/**
	 * getModule() runs the abstract getBaseModule here, before any subclass constructor body, so
	 * an implementation must not rely on fields the subclass sets in its constructor.
	 */
	public GanttChartContextAction() {
		systemJson = new SystemJson(getModule());
	}

	public String doSuccess() {
		return "success";
	}

	/**
	 * Example: with a preset other than full-auto and null dates, the start becomes the state
	 * manager's loading start moved to its week's first day, and the end is the loading end
	 * unchanged. With the full-auto preset, both arguments pass through as given, possibly null.
	 */
	public String refresh(String contextData, String init, String initContext, Date startDate,
			Date endDate) {

		// Must run first, because it swaps in the cloned module whose state manager is read below
		// and clears any previously cached loadingData.
		initModule(initContext);
		IStateManager stateManager = module.getStateManager();
		if (!GanttConstants.FULL_AUTO_PRESET.equals(stateManager.selectedPresetView())) {
			// not fullAutoPreset
			Calendar startLoadingCalendar = stateManager.getLoadingStartTime();
			// Only the start is aligned to the week; the end calendar is used as is.
			DateTimeUtil.toWeekFirstDay(startLoadingCalendar);
			if (startDate == null) {
				startDate = startLoadingCalendar.getTime();
			}
			Calendar endLoadingCalendar = stateManager.getLoadingEndTime();
			if (endDate == null) {
				endDate = endLoadingCalendar.getTime();
			}
		}
		// Assigned to the field so that getFullSystemData below finds it through initialize() and
		// does not load a second time.
		loadingData = generateGanttchartData(startDate, endDate);

		String ganttData = loadingData.getGanttData(module);
		String ganttchartState = stateManager.toJsonString();

		JSONObject object = new JSONObject();
		object.put("ganttchartState", ganttchartState);
		object.put("ganttData", ganttData);
		// Comparing on the literal makes a null init count as not-init, which sends only the
		// project updates.
		if ("true".equalsIgnoreCase(init)) {
			object.put("systemData", getFullSystemData());
		} else {
			object.put("updateProjects", JsonUtil.toUpdateProjectsJSON(module,
					loadingData.getProjects()));
		}
		return object.toString();
	}

	public boolean isJira6() {
		return JiraUtil.isJiraCompatible(6);
	}

	/**
	 * From Jira 6 on, the JSON is additionally JavaScript-escaped.
	 */
	public String getI18nBundle() {
		if (JiraUtil.isJiraCompatible(6)) {
			return JsonUtil.escapeJavaScript(JiraUtil.getI18NJson());
		}
		return JiraUtil.getI18NJson();
	}

	/**
	 * Uses getModule(), so after initModule this reports the clone; the local variable shadows the
	 * field.
	 */
	public String getSystemData() {
		Module module = getModule();
		GanttAppContext appContext = GanttAppContext.getInstance();
		GanttConfiguration configuration = appContext.getConfiguration();
		JSONObject object = new JSONObject();
		object.put("moduleId", module.getId());
		object.put("cts", configuration.getCTS());
		object.put("currentUser", systemJson.getCurrentUser().getName());
		object.put("cacheEnabled", appContext.getPreference().isCacheEnabled());
		object.put("moduleContextData", getModuleContextData());

		JSONObject context = new JSONObject();
		context.put("shareContexts", JsonUtil.getUserShareContexts(module, systemJson
				.getCurrentUser()));
		object.put("context", context);

		return object.toString();
	}

	public String getFullSystemData() {
		initialize();
		return systemJson.createSystem(loadingData, getIssuesSprints(), getBaselineMode(), 
				getModuleContextData());
	}

	/**
	 * Loads only once, using the loading range from systemJson. On an exception, the trace is
	 * printed and loadingData stays null, so the next call tries again.
	 */
	protected final void initialize() {
		if (loadingData == null) {
			try {
				loadingData = generateGanttchartData(getStartLoading(), getEndLoading());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Receives a range whose ends may be null: getStartLoading/getEndLoading return null without a
	 * calendar, and the full-auto preset passes the caller's dates through.
	 */
	protected abstract LoadingData generateGanttchartData(Date startDate, Date endDate);

	protected Collection<Object> getIssuesSprints() {
		initialize();
		return sprints;
	}

	public String getGanttData() {
		initialize();
		return loadingData.getGanttData(getModule());
	}

	public boolean isAnonymous() {
		return JiraUtil.getRemoteUser().isAnonymous();
	}

	public boolean isValid() {
		return systemJson.isValid();
	}

	public boolean isMaintainExpired() {
		return systemJson.isMaintainExpired();
	}

	public boolean isActivated() {
		return systemJson.isActivated();
	}

	public boolean isDailyScheduleEmpty() {
		GanttConfiguration configuration = GanttAppContext.getInstance().getConfiguration();
		return configuration.isDailyScheduleEmpty(false);
	}

	public boolean isUserInList() {
		return systemJson.isUserInList();
	}

	public boolean isFreeUser() {
		return systemJson.isFreeUser();
	}

	public int getRemainDays() {
		return systemJson.getRemainDays();
	}

	protected Calendar getStartLoadingCalendar() {
		return systemJson.getStartLoadingCalendar();
	}

	protected Calendar getEndLoadingCalendar() {
		return systemJson.getEndLoadingCalendar();
	}

	/**
	 * Converts the SystemJson calendar to a Date, or returns null when there is none.
	 */
	protected Date getStartLoading() {
		Calendar calendar = systemJson.getStartLoadingCalendar();
		if (calendar != null) {
			return calendar.getTime();
		}
		return null;
	}

	protected Date getEndLoading() {
		Calendar calendar = systemJson.getEndLoadingCalendar();
		if (calendar != null) {
			return calendar.getTime();
		}
		return null;
	}

	public String getGanttchartState() {
		Module module = getModule();
		IStateManager stateManager = module.getStateManager();
		return stateManager.toJsonString();
	}

	/**
	 * Gives the clone a new state manager built from initContext and rebuilds systemJson around
	 * it. If cloning throws, the previous value of the module field is kept and receives the new
	 * state manager.
	 */
	public Module initModule(String initContext) {
		Module module = getBaseModule();
		try {
			this.module = module.clone();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.module.newStateManager(initContext);
		this.systemJson = new SystemJson(this.module);
		// reset loading data;
		loadingData = null;
		return this.module;
	}

	/**
	 * Without initModule, this returns the base module itself, not a clone.
	 */
	public Module getModule() {
		if (module == null) {
			module = getBaseModule();
		}
		return module;
	}

	public abstract Module getBaseModule();
	
	/**
	 * Empty by default; the value is passed into both getSystemData and createSystem.
	 */
	public String getModuleContextData() {
		return "";
	}
	
	protected boolean getBaselineMode() {
		Module module = getModule();
		IStateManager stateManager = module.getStateManager();
		return stateManager.isBaseline();
	}
	
	public String getI18nWarning() {
		return JiraUtil.getI18NText("gantt.warning");
	}

	/**
	 * Escaped for Jira 6 and later, like the i18n bundle.
	 */
	public String getI18nLicenseNone() {
		if (JiraUtil.isJiraCompatible(6)) {
			return JsonUtil.escapeJavaScript(JiraUtil.getI18NText("gantt.license.none"));
		}
		return JiraUtil.getI18NText("gantt.license.none");
	}

	public String getI18nLicenseMissing() {
		return JiraUtil.getI18NText("gantt.licenseMissing");
	}

	public String getI18nDefContextLabel() {
		return JiraUtil.getI18NText("gantt.def.context.label");
	}

	public String getI18nInitFilterLabel() {
		return JiraUtil.getI18NText("gantt.init.filter.label");
	}

	public String getI18nCalendarDailyScheduleEmptyError() {
		return JiraUtil.getI18NText("gantt.calendar.dailySchedule.emptyError");
	}

	public String getI18nOnbeforeunloadMessage() {
		return JiraUtil.getI18NText("gantt.onbeforeunload.message");
	}

	/**
	 * Reads the field directly, so it needs getModule or initModule to have run first.
	 */
	public String getModuleId() {
		return module.getId();
	}

	public String getPluginId() {
		return GanttConstants.PLUGIN_ID;
	}

}
