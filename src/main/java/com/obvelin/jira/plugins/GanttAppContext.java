/*
 * Holds per-thread plugin state: getInstance binds one context to the calling thread through a
 * ThreadLocal, and clear unbinds it so the next getInstance starts fresh. The context caches user
 * preferences and working-day helpers in maps keyed by user, and lazily creates the state store,
 * configuration, time type manager and field manager. updateCalendar invalidates one user's helper
 * together with the whole task cache, and initPlugin keeps retrying initialization until a run
 * completes.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.model.DynamicConnectionManager;
import com.obvelin.jira.model.TaskCache;
import com.obvelin.jira.module.ModuleFactory;
import com.obvelin.jira.ondemand.JiraConnectionInfo;
import com.obvelin.jira.store.GanttStateStore;
import com.obvelin.jira.util.CustomFieldUtil;
import com.obvelin.jira.util.JiraUtil;
import com.obvelin.jira.util.TraceLogUtil;
import com.obvelin.jira.workingday.IWorkingDaySetting;
import com.obvelin.jira.workingday.WorkingDayHelper;

import java.util.HashMap;
import java.util.Map;

public class GanttAppContext {
	private Map<String, UserPreference> userPrefs;

	/**
	 * Keyed by the user key exactly as passed, unlike userPrefs, whose keys are lowercased, so
	 * "Alice" and "alice" get separate helpers that share one preference.
	 */
	private Map<String, IWorkingDaySetting> workingDays;

	/**
	 * Set only after doInit completes both steps without an exception; after a failure it stays
	 * false, so the next initPlugin runs doInit again.
	 */
	private boolean init = false;

	private GanttStateStore store;

	private GanttConfiguration config;

	private IssueTimeTypeManager timeTypeManager;

	private CustomFieldUtil.GanttFieldManager fieldManager;

	private TaskCache cache = new TaskCache();

	private DynamicConnectionManager connectionManager = new DynamicConnectionManager();

	private ModuleFactory moduleFactory = new ModuleFactory();

	private final static ThreadLocal<GanttAppContext> CONTEXT = new ThreadLocal<GanttAppContext>();
	private JiraConnectionInfo connectionInfo;

	
	/**
	 * The value is stored even when null; only a non-null one is written to the trace log.
	 */
	public void setJiraConnectionInfo(JiraConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
		if(connectionInfo != null)
		{
			TraceLogUtil.logJiraConnection(connectionInfo);
		}
	}
	
	public JiraConnectionInfo getJiraConnectionInfo() {
		return this.connectionInfo;
	}
	
	public static GanttAppContext getInstance() {
		GanttAppContext c = CONTEXT.get();
		if(c == null) {
			c = new GanttAppContext();
			CONTEXT.set(c);
		}
		return c;
	}
	
	/**
	 * Unbinds whatever context the calling thread holds, regardless of which instance this is
	 * called on; the next getInstance on that thread builds a new one with empty caches.
	 */
	public void clear() {
		CONTEXT.set(null);
	}

	@SuppressWarnings("unused")
	private GanttAppContext() {
		boolean isCached = true;
		// Both maps are created on every construction, so isCached reports true and the cached
		// branches in the getters below are taken.
		if(isCached) {		
			userPrefs = new HashMap<String, UserPreference>();
			workingDays = new HashMap<String, IWorkingDaySetting>();
		}
	}

	public ModuleFactory getModuleFactory() {
		return moduleFactory;
	}

	public DynamicConnectionManager getConnectionManager() {
		return connectionManager;
	}

	public TaskCache getTaskCache() {
		return cache;
	}

	public void updateCalendar(String userKey) {
		if (workingDays != null) {
			workingDays.remove(userKey);
		}
		// Clearing the task cache after dropping the helper keeps tasks built with the old
		// calendar from being served again; the next getWorkingDayHelper call for this key builds
		// a new helper.
		cache.clear();
	}

	public IWorkingDaySetting getWorkingDayHelper(String userKey) {
		if (workingDays != null) {
			IWorkingDaySetting helper = workingDays.get(userKey);
			if (helper == null) {
				helper = newHelper(userKey);
				workingDays.put(userKey, helper);
			}
			return helper;
		}
		return newHelper(userKey);
	}

	private IWorkingDaySetting newHelper(String userKey) {
		// The UNSET_ID key "-1" skips the preference lookup and gets the shared
		// WorkingDayHelper.FREE_HELPER; for other keys a missing calendar is replaced by a new
		// WorkingCalendar built from the preference's user name.
		if (GanttConstants.UNSET_ID.equals(userKey)) {
			return WorkingDayHelper.FREE_HELPER;
		}
		UserPreference pref = getPreference(userKey);
		WorkingCalendar calendar = pref.getCalendar();
		if (calendar == null) {
			calendar = new WorkingCalendar(pref.getUserName());
		}
		return new WorkingDayHelper(pref, calendar);
	}

	public UserPreference getPreference() {
		IUserBean user = JiraUtil.getRemoteUser();
		String name = user.getName(GanttConstants.UNSET_ID);

		return getPreference(name);
	}

	/**
	 * Lowercasing first lets "Bob" and "bob" share one cached preference; a null key stays null,
	 * which HashMap accepts as a key.
	 */
	public UserPreference getPreference(String userKey) {
		if (userKey != null) {
			userKey = userKey.toLowerCase();
		}
		if (userPrefs != null) {
			UserPreference preference = userPrefs.get(userKey);
			if (preference == null) {
				preference = new UserPreference(userKey);
				userPrefs.put(userKey, preference);
			}
			return preference;
		}
		return new UserPreference(userKey);
	}

	public void initPlugin() {
		if (init) {
			return;
		}
		doInit();
	}

	public synchronized GanttStateStore getGanttStateStore() {
		if (store == null) {
			store = new GanttStateStore();
		}
		return store;
	}

	/**
	 * The custom date fields are read before GanttInitializer runs; any exception is printed and
	 * swallowed, leaving init false.
	 */
	private void doInit() {
		try {
			getGanttFieldManager().getCustomDateFields();
			new GanttInitializer().initialize();
			init = true;
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public synchronized GanttConfiguration getConfiguration() {
		if (config == null) {
			config = new GanttConfiguration();
		}
		return config;
	}

	public synchronized IssueTimeTypeManager getTimeTypeManager() {
		if(!isCached()) {
			return new IssueTimeTypeManager();
		}
		if(timeTypeManager == null) {
			timeTypeManager = new IssueTimeTypeManager();
		}
		return timeTypeManager;
	}
	
	public CustomFieldUtil.GanttFieldManager getGanttFieldManager() {
		if(!isCached()) {
			return new CustomFieldUtil.GanttFieldManager();
		}
		if(fieldManager == null) {
			fieldManager = new CustomFieldUtil.GanttFieldManager();
		}
		return fieldManager;
	}
	
	public boolean isCached() {
		if(userPrefs != null) {
			return true;
		}
		return false;
	}
}
