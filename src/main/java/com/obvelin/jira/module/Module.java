/*
 * Base for Gantt modules. Each instance lazily fetches and caches its state manager, store, field
 * manager, time-type manager, and per-user preferences and working-day helpers from
 * GanttAppContext. removeCache drops all of them. Subclasses supply the id and name and override
 * initialize, getDefaultValue and the reset hooks. Context and state keys combine the user id,
 * module id and context name, separated by ';'.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.plugins.ContextLiteral;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.plugins.IssueTimeTypeManager;
import com.obvelin.jira.plugins.LoadingData;
import com.obvelin.jira.plugins.UserPreference;
import com.obvelin.jira.store.GanttStateStore;
import com.obvelin.jira.util.CustomFieldUtil;
import com.obvelin.jira.util.JiraUtil;
import com.obvelin.jira.util.JsonUtil;
import com.obvelin.jira.workingday.IWorkingDaySetting;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class Module implements Cloneable {
	/**
	 * Separator for keys; user ids have it replaced by '$' so they cannot add extra key segments.
	 */
	private static final char SEPERATOR_CHAR = ';';
	private IStateManager stateManager;
	private GanttStateStore store;
	private CustomFieldUtil.GanttFieldManager fieldManager;
	/**
	 * Caches keyed by user name, where "-1" stands for no user; they are filled on first lookup
	 * and emptied by removeCache.
	 */
	private Map<String, UserPreference> userPrefs = new HashMap<String, UserPreference>();
	private Map<String, IWorkingDaySetting> workingDays = new HashMap<String, IWorkingDaySetting>();
	private IssueTimeTypeManager timeTypeManager;
	private Boolean freeUser;

	public abstract String getId();

	public abstract String getName();
	
	public void initialize(IStateManager sm){
		sm.setContextPropertyValue(ContextLiteral.DefaultStandardIssueType, GanttConstants.DEFAULT_STANDARD_ISSUE_TYPE);
	}

	/**
	 * super.clone is shallow, so the clone gets its own userPrefs and workingDays maps; the
	 * original keeps its caches.
	 */
	@Override
	public Module clone() throws CloneNotSupportedException {
		Module clone = (Module) super.clone();
		clone.userPrefs = new HashMap<String, UserPreference>();
		clone.workingDays = new HashMap<String, IWorkingDaySetting>();
		// The clone's managers are also cleared, so it creates its own state manager instead of
		// sharing the original's.
		clone.removeCache();

		return clone;
	}

	public void removeCache() {
		timeTypeManager = null;
		stateManager = null;
		fieldManager = null;
		store = null;
		freeUser = null;
		userPrefs.clear();
		workingDays.clear();
	}

	public String getProjectsJson(Collection<IProjectBean> usedProjects,
			LoadingData ld) {
		Collection<IProjectBean> allProjects = JiraUtil.getProjects();
		GanttConfiguration configuration = GanttAppContext.getInstance()
				.getConfiguration();
		// Both the full project list and the used projects are filtered by the configuration's
		// enabled projects, using isFree().
		return JsonUtil.toProjectsJSON(this, configuration.selectEnabledProjects(allProjects, isFree()),
				configuration.selectEnabledProjects(usedProjects, isFree()), ld);
	}
	
	
	public boolean isFree() {
		return false;
	}

	public IStateManager getStateManager() {
		if (stateManager == null) {
			stateManager = getGanttStateStore().createStateManager(this);
		}

		return stateManager;
	}
	
	public CustomFieldUtil.GanttFieldManager getFieldManager() {
		if (fieldManager == null)
			fieldManager = GanttAppContext.getInstance().getGanttFieldManager();
		return fieldManager;
	}

	/**
	 * This getter and getGanttStateStore are synchronized; the other lazy getters are not.
	 */
	public synchronized IssueTimeTypeManager getTimeTypeManager() {
		if (timeTypeManager == null) {
			timeTypeManager = GanttAppContext.getInstance().getTimeTypeManager();
		}
		return timeTypeManager;
	}

	public synchronized GanttStateStore getGanttStateStore() {
		if (store == null) {
			store = GanttAppContext.getInstance().getGanttStateStore();
		}
		return store;
	}
	
	/**
	 * Default data is set up only when a remote user is logged in.
	 */
	public void initDefaultData(){
		IUserBean u = JiraUtil.getRemoteUser();
		if(u != null)
			getGanttStateStore().initDefaultData(this);
	}
	
	/**
	 * Requires a logged-in remote user, since getName is called on it without a null check.
	 */
	public UserPreference getPreference() {
		IUserBean u = JiraUtil.getRemoteUser();
		String uKey = u.getName("-1");
		return getPreference(uKey);
	}

	public UserPreference getPreference(String uKey) {
		UserPreference pref = userPrefs.get(uKey);
		if (pref == null) {
			pref = GanttAppContext.getInstance().getPreference(uKey);
			userPrefs.put(uKey, pref);
		}
		return pref;
	}

	/**
	 * A null user falls back to the key "-1".
	 */
	public IWorkingDaySetting getWorkingDayHelper(IUserBean uBean) {
		String uKey = "-1";
		if (uBean != null)
			uKey = uBean.getName("-1");
		return getWorkingDayHelper(uKey);
	}

	public IWorkingDaySetting getWorkingDayHelper(String uKey) {
		IWorkingDaySetting workingDay = workingDays.get(uKey);
		if (workingDay == null) {
			workingDay = GanttAppContext.getInstance().getWorkingDayHelper(uKey);
			workingDays.put(uKey, workingDay);
		}
		
		return workingDay;
	}
	
	/**
	 * Replaces the cached state manager; later getStateManager calls return this one.
	 */
	public IStateManager selectStateManager(String contextName){
		stateManager = getGanttStateStore().createStateManager(this, contextName);
		return stateManager;
	}
	
	public IStateManager newStateManager(String contextData){
		stateManager = getGanttStateStore().createStateManagerData(this, contextData);
		return stateManager;
	}
	
	/**
	 * For example, userId "a;b", module "p-pj" and context "x" give "a$b;p-pj;x"; a null userId
	 * gives "p-pj;x".
	 */
	public String buildContextKey(String userId, String contextName){
		if (userId != null) {
			return new StringBuilder().append(normaliseId(userId))
					.append(SEPERATOR_CHAR).append(this.getId())
					.append(SEPERATOR_CHAR).append(contextName).toString();
		}

		return new StringBuilder().append(getId()).append(SEPERATOR_CHAR)
				.append(contextName).toString();
	}
	
	public String buildStateKey(String userId){
		if (userId != null) {
			return new StringBuilder().append(normaliseId(userId))
					.append(SEPERATOR_CHAR).append(this.getId()).toString();
		}

		return getId();
	}
	
	public String getDefaultValue(ContextLiteral contextLiteral, String defaultValue){
		return defaultValue;
	}
	

	protected String normaliseId(String str) {
		return str.replace(SEPERATOR_CHAR, '$');
	}
	
	/**
	 * Hook pair around a context reset: the value returned here is passed to postResetContext. By
	 * default nothing is kept.
	 */
	public Object preResetContext(IStateManager manager){
		return null;
	}
	
	public void postResetContext(IStateManager manager, Object obj){
		
	}
	
	public boolean isReporting(){
		return false;
	}

	public String getCustomFields() {
		return getStateManager().getContextPropertyValue(ContextLiteral.CustomFields, ContextLiteral.CustomFields.getDefaultValue());
	}
}
