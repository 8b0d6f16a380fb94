/*
 * Keeps Gantt view states as text in property beans, under keys built by the Module, and keeps the
 * lists of named states that go with them. GanttStateStore is a facade whose instance methods
 * delegate to a per-user store and a shared store. Both stores extend ContextStore, so their state
 * text lives in one data bean and differs only by key, while each keeps its own name beans. The
 * per-user side records each user's selected context per module and a ';'-separated list of their
 * names; the shared side keeps a ';'-separated list of shared names per module name. Saving writes
 * the text and registers the name, and getGanttState throws when the state is missing.
 */
package com.obvelin.jira.store;

import com.obvelin.jira.api.IPropertyBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.plugins.AppLogger;
import com.obvelin.jira.plugins.ContextLiteral;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.plugins.GanttStateManager;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.util.JiraUtil;
import com.obvelin.jira.util.JsonUtil;
import com.obvelin.jira.util.StringUtil;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

public class GanttStateStore {
	/**
	 * Context PropertyBean Key
	 */
	private static final Long ContextNameId = 2L;

	/**
	 * Computed once at class initialisation by the static builders below, so these three defaults
	 * are fixed strings for the life of the class.
	 */
	public final static String DEFAULT_SHOW_GROUPBY = getDefaultShowEmptyGroupBy();
	public static final String DEFAULT_CHECKER_RULE = getDefaultChecker();
	public static final String DEFAULT_CHECKER_COLOR = getDefaultCheckerColor();
	/**
	 * The shared and per-user stores are separate objects, but both write state text to the same
	 * data bean; only their keys and name beans differ.
	 */
	private SharedContextStore sharedContextStore = new SharedContextStore();
	/**
	 * The inner classes also reach this field directly, so the per-user store serves the shared
	 * store's current-name lookups too.
	 */
	private UserContextStore contextStore = new UserContextStore();
	
	/**
	 * Reads the stored state of the current user's selected context and passes it, together with
	 * this store, to a new GanttStateManager; the text is passed as getText returns it, without
	 * the existence check that getGanttState makes.
	 */
	public IStateManager createStateManager(Module module){
		String key = contextStore.getContextKey(module);
		IPropertyBean localContextState = contextStore.getDataStore();
		String value = localContextState.getText(key);
		return new GanttStateManager(module, value, this);
	}
	
	/**
	 * Same as above, but for a named context of the current user instead of the selected one; the
	 * selection itself is not changed.
	 */
	public IStateManager createStateManager(Module module, String contextName){
		String key = contextStore.getContextKey(module, contextName);
		IPropertyBean localContextState = contextStore.getDataStore();
		String value = localContextState.getText(key);
		return new GanttStateManager(module, value, this);
	}

	/**
	 * No state is read here; the text the caller already holds is used as is.
	 */
	public IStateManager createStateManagerData(Module module, String contextData){
		return new GanttStateManager(module, contextData, this);
	}

	/**
	 * Clears the current user's selected state when it yields no status id; see
	 * UserContextStore.initDefaultData.
	 */
	public void initDefaultData(Module module) {
		contextStore.initDefaultData(module);
	}

	/**
	 * Builds the string by threading it through JsonUtil.keyValues once per pair, starting from an
	 * empty string; five groups are true and labels is false.
	 */
	public static String getDefaultShowEmptyGroupBy() {
		String defaultValue = "";
		defaultValue = JsonUtil.keyValues(defaultValue, "gantt-group-assignees", "true");
		defaultValue = JsonUtil.keyValues(defaultValue, "gantt-group-components", "true");
		defaultValue = JsonUtil.keyValues(defaultValue, "gantt-group-versions", "true");
		defaultValue = JsonUtil.keyValues(defaultValue, "gantt-group-issuetypes", "true");
		defaultValue = JsonUtil.keyValues(defaultValue, "gantt-group-labels", "false");
		defaultValue = JsonUtil.keyValues(defaultValue, "gantt-group-statuses", "true");
		return defaultValue;
	}

	/**
	 * Team-schedule variant with its own three group keys, all true.
	 */
	public static String getDefaultTeamScheduleShowEmptyGroupBy() {
		String defaultValue = "";
		defaultValue = JsonUtil.keyValues(defaultValue, "gantt-group-none", "true");
		defaultValue = JsonUtil.keyValues(defaultValue, "gantt-group-scheduleCalendar", "true");
		defaultValue = JsonUtil.keyValues(defaultValue, "gantt-group-jiraGroup", "true");
		return defaultValue;
	}

	/**
	 * Tracking variant with the same six group keys as getDefaultShowEmptyGroupBy, all false.
	 */
	public static String getDefaultTrackingShowEmptyGroupBy() {
		String defaultValue = "";
		defaultValue = JsonUtil.keyValues(defaultValue, "gantt-group-assignees", "false");
		defaultValue = JsonUtil.keyValues(defaultValue, "gantt-group-components", "false");
		defaultValue = JsonUtil.keyValues(defaultValue, "gantt-group-versions", "false");
		defaultValue = JsonUtil.keyValues(defaultValue, "gantt-group-issuetypes", "false");
		defaultValue = JsonUtil.keyValues(defaultValue, "gantt-group-labels", "false");
		defaultValue = JsonUtil.keyValues(defaultValue, "gantt-group-statuses", "false");
		return defaultValue;
	}

	/**
	 * Enables thirteen checkers, each with "true"; getDefaultCheckerColor lists the same thirteen
	 * keys in the same order.
	 */
	public static String getDefaultChecker() {
		String defaultValue = "";
		defaultValue = JsonUtil.keyValues(defaultValue, "TaskScheduling", "true");
		defaultValue = JsonUtil.keyValues(defaultValue, "TaskConstraint", "true");
		defaultValue = JsonUtil.keyValues(defaultValue, "CriticalTask", "true");
		defaultValue = JsonUtil.keyValues(defaultValue, "ResourceAllocation", "true");

		defaultValue = JsonUtil.keyValues(defaultValue, "DependencyScheduling", "true");
		defaultValue = JsonUtil.keyValues(defaultValue, "DependencyContainerScheduling", "true");

		defaultValue = JsonUtil.keyValues(defaultValue, "UnderEstimate", "true");
		defaultValue = JsonUtil.keyValues(defaultValue, "TodayOverdue", "true");
		defaultValue = JsonUtil.keyValues(defaultValue, "LogOverdue", "true");
		defaultValue = JsonUtil.keyValues(defaultValue, "SpentOverdue", "true");
		defaultValue = JsonUtil.keyValues(defaultValue, "WorkloadOver", "true");
		defaultValue = JsonUtil.keyValues(defaultValue, "RemainingOverdue", "true");
		defaultValue = JsonUtil.keyValues(defaultValue, "ParentOverdue", "true");
		return defaultValue;
	}

	/**
	 * Gives each of the thirteen checker keys an empty colour value.
	 */
	public static String getDefaultCheckerColor() {
		String defaultValue = "";
		defaultValue = JsonUtil.keyValues(defaultValue, "TaskScheduling", "");
		defaultValue = JsonUtil.keyValues(defaultValue, "TaskConstraint", "");
		defaultValue = JsonUtil.keyValues(defaultValue, "CriticalTask", "");
		defaultValue = JsonUtil.keyValues(defaultValue, "ResourceAllocation", "");
		defaultValue = JsonUtil.keyValues(defaultValue, "DependencyScheduling", "");
		defaultValue = JsonUtil.keyValues(defaultValue, "DependencyContainerScheduling", "");
		defaultValue = JsonUtil.keyValues(defaultValue, "UnderEstimate", "");
		defaultValue = JsonUtil.keyValues(defaultValue, "TodayOverdue", "");
		defaultValue = JsonUtil.keyValues(defaultValue, "LogOverdue", "");
		defaultValue = JsonUtil.keyValues(defaultValue, "SpentOverdue", "");
		defaultValue = JsonUtil.keyValues(defaultValue, "WorkloadOver", "");
		defaultValue = JsonUtil.keyValues(defaultValue, "RemainingOverdue", "");
		defaultValue = JsonUtil.keyValues(defaultValue, "ParentOverdue", "");
		return defaultValue;
	}

	public String getDefaultStatusId() {
		return JiraUtil.getDefaultStatusId();
	}

	/**
	 * Wraps the remote user's name in ';' separators, so a user named u1 gives ";u1;"; "-1" is the
	 * fallback passed to getName, which would give ";-1;".
	 */
	public String getDefaultAssigneeId() {
		String defaultAssigneeId = ";";
		IUserBean user = JiraUtil.getRemoteUser();
		defaultAssigneeId += user.getName("-1") + ";";
		return defaultAssigneeId;
	}

	/**
	 * Taken from the application-wide configuration, not from any stored state.
	 */
	public String getDefaultDateFormat() {
		GanttConfiguration config = GanttAppContext.getInstance().getConfiguration();
		return config.getDateFormat();
	}

	/**
	 * Sets every STATE_CHECKERS entry to "true" first, then every TRACKER_CHECKERS entry.
	 */
	public static String getTrackingChecker() {
		String defaultValue = "";
		String[] checkers = GanttConstants.STATE_CHECKERS;
		for (int i = 0; i < checkers.length; i++) {
			defaultValue = JsonUtil.keyValues(defaultValue, checkers[i], "true");
		}
		checkers = GanttConstants.TRACKER_CHECKERS;
		for (int i = 0; i < checkers.length; i++) {
			defaultValue = JsonUtil.keyValues(defaultValue, checkers[i], "true");
		}
		return defaultValue;
	}

	/**
	 * Same as getTrackingChecker, but with PLAN_CHECKERS as the second array.
	 */
	public static String getPlanningChecker() {
		String defaultValue = "";
		String[] checkers = GanttConstants.STATE_CHECKERS;
		for (int i = 0; i < checkers.length; i++) {
			defaultValue = JsonUtil.keyValues(defaultValue, checkers[i], "true");
		}
		checkers = GanttConstants.PLAN_CHECKERS;
		for (int i = 0; i < checkers.length; i++) {
			defaultValue = JsonUtil.keyValues(defaultValue, checkers[i], "true");
		}
		return defaultValue;
	}

	/**
	 * Remove context name of specify module
	 * 
	 * @param module
	 * @param contextName
	 */
	public void removeContextName(Module module, String contextName) {
		// Changes only the current user's name list; the stored state text stays.
		contextStore.removeContextName(module, contextName);
	}
	
	/**
	 * Works on the given user's list, keyed with an empty-string fallback for the user's name,
	 * whereas deleteContext passes "-1".
	 */
	public void removeContextName(IUserBean user, Module module, String contextName) {
		contextStore.removeContextName(user, module, contextName);
	}

	/**
	 * Remove shared context name of specify module
	 * 
	 * @param module
	 * @param contextName
	 */
	public void removeShareContextName(Module module, String contextName) {
		// Removes the name from the shared list kept under the module's name; the shared state
		// text stays.
		sharedContextStore.removeContextName(module, contextName);
	}

	public void setContextName(Module module, String contextName) {
		contextStore.setContextName(module, contextName);
	}

	public String getContextName(Module module) {
		return contextStore.getContextName(module);
	}

	public void addContextName(Module module, String contextName) {
		contextStore.addContextName(module, contextName);
	}

	/**
	 * The name goes to the front of the shared list kept under the module's name.
	 */
	public void addShareContextName(Module module, String contextName) {
		sharedContextStore.addContextName(module, contextName);
	}

	/**
	 * Returns the names as an array; see UserContextStore.getContextNames for how the stored list
	 * is split.
	 */
	public String[] getMultiContextNames(Module module) {
		return contextStore.getContextNames(module);
	}
	
	public String getMultiContextNames(Module module, IUserBean user) {
		return contextStore.getContextNames(module, user);
	}

	/**
	 * Returns the raw ';'-separated shared list, or an empty string when there is no remote user
	 * or no list.
	 */
	public String getShareContextNames(Module module) {
		return sharedContextStore.getContextNames(module);
	}

	public void copyContext(Module module, String from, String to) {
		contextStore.copyContext(module, from, to);
	}

	/**
	 * Deletes by the given user's id; the plain overload below uses the current user.
	 */
	public void deleteContext(IUserBean user, Module module, String contextName) {
		contextStore.deleteContext(user, module, contextName);
	}

	public void deleteContext(Module module, String contextName) {
		contextStore.deleteContext(module, contextName);
	}

	public void deleteShareContext(Module module, String contextName) {
		sharedContextStore.deleteContext(module, contextName);
	}

	/**
	 * Writes the state and then registers its name in the current user's list.
	 */
	public void setGanttState(Module module, String contextName, String context) {
		contextStore.setGanttState(module, contextName, context);
	}

	/**
	 * Besides writing the text, a shared save may register the name, set the share users or renew
	 * configuration; see SharedContextStore.setGanttState.
	 */
	public void setShareGanttState(Module module, String name, String context) {
		sharedContextStore.setGanttState(module, name, context);
	}

	public String getGanttState(Module module, String contextName) {
		return contextStore.getGanttState(module, contextName);
	}

	/**
	 * Reads the shared state named by the current user's selected context name.
	 */
	public String getShareGanttState(Module module) {
		return sharedContextStore.getGanttState(module);
	}
	
	public String getContextKey(Module module){
		return contextStore.getContextKey(module);
	}
	
	public String getShareContextKey(Module module){
		// Combines the current user's selected context name with the shared store's key scheme,
		// which passes an empty user id.
		return sharedContextStore.getContextKey(module, getContextName(module));
	}
	
	/**
	 * Reads any key straight from the data bean, with no existence check.
	 */
	public String getLocalContextState(String key){
		return contextStore.getLocalContextState(key);
	}
	
	/**
	 * Base for both stores. These are non-static inner classes, so calls here to getContextName,
	 * setContextName and addContextName, which this class lacks, resolve to GanttStateStore's
	 * methods and reach the per-user store; even the shared store reads and sets the current
	 * user's selected name this way.
	 */
	abstract class ContextStore {
		private static final String USER_LOCAL_STATE_CONTEXT = "jgcp-user-local-context";

		/**
		 * Every store uses this one bean under id ContextNameId, so keys alone keep user and
		 * shared states apart.
		 */
		protected IPropertyBean getDataStore(){
			return JiraUtil.getPropertyBean(USER_LOCAL_STATE_CONTEXT, ContextNameId);
		}
		
		/**
		 * The key list is checked first, so resetting a context that has no stored state does
		 * nothing.
		 */
		public void resetContext(Module module, String contextName) {
			String key = getContextKey(module, contextName);
			IPropertyBean localContextState = getDataStore();
			if (localContextState.getKeys().contains(key)) {
				localContextState.remove(key);
			}
		}
		/**
		 * The text is copied only when the source has some, and it overwrites any state under the
		 * target name; the name list is not updated here.
		 */
		public void copyContext(Module module, String from, String to) {
			String fromKey = getContextKey(module, from);
			IPropertyBean localContextState = getDataStore();
			String value = localContextState.getText(fromKey);
			if(value != null){
				String toKey = getContextKey(module, to);
				localContextState.setText(toKey, value);
			}
		}
		
		/**
		 * Removes the state text and, when the deleted name is the current user's selection,
		 * selects "Default" instead; the name list is not touched.
		 */
		public void deleteContext(Module module, String contextName) {
			String key = getContextKey(module, contextName);
			IPropertyBean localContextState = getDataStore();
			localContextState.remove(key);
			if (getContextName(module).equals(contextName)) {
				setContextName(module, "Default");
			}
		}
		
		public void deleteContext(IUserBean user, Module module, String contextName) {
			String userId = user.getName("-1");
			// A user without a name is keyed as "-1".
			String key = getContextKey(userId, module, contextName);
			IPropertyBean localContextState = getDataStore();
			localContextState.remove(key);
			// If it was the given user's current context, that user falls back to "Default".
			IPropertyBean nameStore = contextStore.getNameStore();
			String nameKey = buildContextStateKey(userId, module);
			if (contextName.equals(nameStore.getText(nameKey))) {
				nameStore.setText(nameKey, "Default");
			}
		}
		
		/**
		 * Base key with an empty user id. The shared store keeps this version, while the per-user
		 * store overrides it with the current user's id.
		 */
		public String getContextKey(Module module, String contextName) {
			return module.buildContextKey("", contextName);
		}
		
		/**
		 * Neither store overrides this, so it always builds the key for the user id passed in.
		 */
		protected String getContextKey(String userId, Module module, String contextName) {
			return module.buildContextKey(userId, contextName);
		}
		
		/**
		 * Key of the current user's selected context; the shared store overrides this to return
		 * the module's name for its name list.
		 */
		public String getContextKey(Module module) {
			return getContextKey(module, getContextName(module));
		}
		
		/**
		 * Through GanttStateStore.addContextName the name lands in the current user's list; a name
		 * already listed is not added again.
		 */
		public void setGanttState(Module module, String contextName, String context) {
			String key = getContextKey(module, contextName);
			IPropertyBean localContextState = contextStore.getDataStore();
			localContextState.setText(key, context);
			addContextName(module, contextName);
		}
		
		/**
		 * A missing state is an error, and the exception carries the localised contextNotfound
		 * text with the name.
		 */
		public String getGanttState(Module module, String contextName) {
			String key = getContextKey(module, contextName);
			IPropertyBean localContextState = getDataStore();
			if (localContextState.exists(key)) {
				return localContextState.getText(key);
			}
			throw new RuntimeException(JiraUtil.getI18NText("gantt.error.contextNotfound", contextName));
		}
		/**
		 * Checks the given user's key, not the current user's.
		 */
		protected boolean hasContextValue(Module module, String userId, String contextName) {
			String key = getContextKey(userId, module, contextName);
			IPropertyBean localContextState = getDataStore();
			return  localContextState.exists(key);
		}
		/**
		 * Key of the selected-name and name-list entries, one for each user and module.
		 */
		protected String buildContextStateKey(String userId, Module module) {
			return module.buildStateKey(userId);
		}
		
		/**
		 * Resolves one property of a stored state by parsing its text as JSON; any Throwable while
		 * parsing is logged with the raw text and does not propagate.
		 */
		public String getContextPropertyValue(Module module, String contextName, ContextLiteral contextLiteral, String defaultValue) {
			String key = getContextKey(module, contextName);
			IPropertyBean localContextState = getDataStore();
			if (localContextState.exists(key)){
				String context = localContextState.getText(key);
				if(context != null && !context.equals("")){
					try {
						JSON json = JSONSerializer.toJSON(context);
						if (json instanceof JSONObject) {
							JSONObject allState = (JSONObject) json;
							// A property missing from the stored object falls through to the
							// module default, as an absent, empty, unparsable or non-object
							// state does.
							String value = allState.optString(contextLiteral.getProperty(), null);
							if(value != null){
								return value;
							}
						}
					} catch (Throwable e) {
						AppLogger.log("Syntax error: " + context);
					}
				}
			}
			return module.getDefaultValue(contextLiteral, defaultValue);
		}
		public String getLocalContextState(String key){
			IPropertyBean localContextState = getDataStore();
			return localContextState.getText(key);
		}

	}
	
	/**
	 * Per-user store. State keys carry the current user's id, the name bean holds each user's
	 * selected context per module, and the name-list bean holds their ';'-separated names, newest
	 * first.
	 */
	class UserContextStore extends ContextStore {
		private static final String USER_MULTI_GANTT_STATE_CONTEXT = "jgcp-user-multi-context";
		private static final String USER_GANTT_STATE_CONTEXT = "jgcp-user-context";

		/** A user's view state is kept under the current user's id, e.g. "alice;p-pj;Sprint". */
		@Override
		public String getContextKey(Module module, String contextName) {
			return getContextKey(JiraUtil.getCurrentUserId(), module, contextName);
		}

		protected IPropertyBean getNameStore() {
			return JiraUtil.getPropertyBean(USER_GANTT_STATE_CONTEXT, ContextNameId);
		}

		protected IPropertyBean getNameListStore() {
			return JiraUtil.getPropertyBean(USER_MULTI_GANTT_STATE_CONTEXT, ContextNameId);
		}

		/**
		 * Since null is passed as the default, the selected state is removed only when neither it
		 * nor module.getDefaultValue yields a status id; a state with a status id is kept.
		 */
		public void initDefaultData(Module module) {
			String contextName = getContextName(module);
			String statusValue = getContextPropertyValue(module, contextName, ContextLiteral.StatusId, null);
			if (statusValue == null) {
				resetContext(module, contextName);
			}
		}
		/**
		 * The selection is "Default" when there is no remote user or the stored name is missing or
		 * blank.
		 */
		public String getContextName(Module module) {
			String contextName = null;
			if (JiraUtil.getRemoteUser() != null) {
				String userId = JiraUtil.getCurrentUserId();
				String key = buildContextStateKey(userId, module);
				IPropertyBean contextState = getNameStore();
				if (contextState != null) {
					contextName = contextState.getText(key);
				}
			}
			if (contextName == null || contextName.trim().length() == 0) {
				contextName = "Default";
			}
			return contextName;
		}
		
		public void addContextName(Module module, String contextName) {
			if(contextName == null){
				return;
			}
			IPropertyBean nameListStore = getNameListStore();
			if (nameListStore != null) {
				IUserBean user = JiraUtil.getRemoteUser();
				String userId = user.getName("-1");
				String key = buildContextStateKey(userId, module);
				String contextNames = nameListStore.getText(key);
				if(contextNames == null){
					contextNames = "";
				}
				if(StringUtil.contains(contextNames, ";", contextName)) {
					return;
				}
				// The first non-Default name also brings "Default" into the list: adding Sprint to
				// an empty list stores "Default;Sprint;".
				if(contextNames.indexOf("Default;") < 0 && !"Default".equals(contextName)){
					contextName = "Default;" + contextName;
				}
				// New names go in front and every entry ends with ';', so adding Release to
				// "Default;Sprint;" stores "Release;Default;Sprint;".
				nameListStore.setText(key, contextName + ";" + contextNames);
			}
		}

		/**
		 * Only selects the name; it does not check that a state or a list entry exists for it.
		 */
		public void setContextName(Module module, String contextName) {
			String userId = JiraUtil.getCurrentUserId();
			IPropertyBean contextState = getNameStore();
			if (contextState != null) {
				contextState.setText(buildContextStateKey(userId, module), contextName);
			}
		}
		
		public void removeContextName(Module module, String contextName) {
			if(contextName == null){
				return;
			}
			String userId = JiraUtil.getCurrentUserId();
			String key = buildContextStateKey(userId, module);
			IPropertyBean multiContextState = getNameListStore();
			if (multiContextState != null) {
				String contextNames = multiContextState.getText(key);
				if(!StringUtil.contains(contextNames, ";", contextName)) {
					return;
				}
				// The list is rewritten through StringUtil.removeContain, with ';' as the
				// separator, only after contains has found the name.
				contextNames = StringUtil.removeContain(contextNames, ";", contextName);
				multiContextState.setText(key, contextNames);
			}
		}

		public void removeContextName(IUserBean user, Module module, String contextName) {
			if(contextName == null){
				return;
			}
			// Keyed by the given user's name, with an empty-string fallback.
			String userId = user.getName("");
			String key = buildContextStateKey(userId, module);
			IPropertyBean multiContextState = getNameListStore();
			if (multiContextState != null) {
				String contextNames = multiContextState.getText(key);
				if(!StringUtil.contains(contextNames, ";", contextName)) {
					return;
				}
				contextNames = StringUtil.removeContain(contextNames, ";", contextName);
				multiContextState.setText(key, contextNames);
			}
		}

		public String[] getContextNames(Module module) {
			if (JiraUtil.getRemoteUser() != null) {
				String userId = JiraUtil.getCurrentUserId();
				String key = buildContextStateKey(userId, module);
				IPropertyBean multiContextState = getNameListStore();
				if (multiContextState != null) {
					String value = multiContextState.getText(key);
					if (value != null) {
						// split drops trailing empty strings, so "Release;Default;Sprint;" gives
						// three names, while a stored empty string gives one empty name.
						return value.split(";");
					}
				}
			}
			// Also returned when there is no remote user or no stored list.
			return new String[]{"Default"};
		}
		
		public String getContextNames(Module module, IUserBean user) {
			if(user != null){
				String userId = user.getName("");
				String key = buildContextStateKey(userId, module);
				IPropertyBean multiContextState = getNameListStore();
				if(multiContextState != null){
					// Whether the given user has a stored Default state decides whether Default is
					// reported.
					boolean haveDefaultContextValue = hasContextValue(module, userId, "Default");
					String value = multiContextState.getText(key);
					if(value != null){
						if(!haveDefaultContextValue){
							// Without a Default state, every "Default;" is removed, so
							// "Release;Default;Sprint;" becomes "Release;Sprint;"; a bare
							// "Default" is removed only when no "Default;" occurs.
							if(value.indexOf("Default;") > -1){
								return value.replace("Default;", "");
							}else if(value.indexOf("Default") > -1){
								return value.replace("Default", "");
							}
						}
						return value;
					}else if(haveDefaultContextValue){
						return "Default";
					}
				}
			}
			// Reached for a null user, a missing name-list bean, or when there is neither a list
			// nor a Default state.
			return "";
		}
		
	}

	/**
	 * Shared store. Its state keys use the base scheme with an empty user id, and its name bean
	 * keeps one ';'-separated list of shared names per module name.
	 */
	class SharedContextStore extends ContextStore {
		private static final String USER_SHARE_GANTT_STATE_CONTEXT = "jgcp-user-share-context";
		private static final String GADGET_KEY = "g-pf-";

		protected IPropertyBean getNameStore() {
			return JiraUtil.getPropertyBean(USER_SHARE_GANTT_STATE_CONTEXT, ContextNameId);
		}

		public void removeContextName(Module module, String contextName) {
			if(contextName == null){
				return;
			}
			// Here getContextKey(module) is the override, that is, the module's name.
			String key = getContextKey(module);
			IPropertyBean shareContextState = getNameStore();
			if (shareContextState != null) {
				String contextNames = shareContextState.getText(key);
				if(!StringUtil.contains(contextNames, ";", contextName)) {
					return;
				}
				contextNames = StringUtil.removeContain(contextNames, ";", contextName);
				shareContextState.setText(key, contextNames);
			}
		}

		public void addContextName(Module module, String contextName) {
			if(contextName == null){
				return;
			}
			IPropertyBean shareContextState = getNameStore();
			if (shareContextState != null) {
				String key = getContextKey(module);
				String contextNames = shareContextState.getText(key);
				if(contextNames == null){
					contextNames = "";
				}
				if(StringUtil.contains(contextNames, ";", contextName)) {
					return;
				}
				// Prepends the name as the per-user list does, but adds no "Default" entry.
				shareContextState.setText(key, contextName + ";" + contextNames);
			}
		}

		/**
		 * Looks the name up in the list stored under the module's name; returns false when the
		 * bean is missing.
		 */
		public boolean hasContextName(Module module, String contextName) {
			IPropertyBean shareContextState = getNameStore();
			if (shareContextState != null) {
				String key = getContextKey(module);
				String contextNames = shareContextState.getText(key);
				return  StringUtil.contains(contextNames, ";", contextName);
			}
			return false;
		}
		public String getContextNames(Module module) {
			if (JiraUtil.getRemoteUser() != null) {
				// Reads the list under the module's name after it has passed through
				// toCategoryKey.
				String key = toCategoryKey(getContextKey(module));
				IPropertyBean shareContextState = getNameStore();
				if (shareContextState != null) {
					String value = shareContextState.getText(key);
					if (value != null) {
						return value;
					}
				}
			}
			return "";
		}

		@Override
		public String getContextKey(Module module) {
			// The module name is the key of the shared name list only; state keys still come from
			// getContextKey(module, name).
			return module.getName();
		}

		/**
		 * Drops the gadget-specific part of the key, from the dash of the
		 * gadget prefix up to the next ';'.
		 */
		protected String toCategoryKey(String key) {
			int start = key.indexOf(GADGET_KEY);
			if (start >= 0) {
				// For "g-pf-42;abc" the prefix starts at 0 and index is 7, so the result is
				// "g-pf;abc"; a ';' must follow the prefix, since an index of -1 makes substring
				// throw.
				int index = key.indexOf(';', start + GADGET_KEY.length());
				key = key.substring(0, start + GADGET_KEY.length() - 1) + key.substring(index);
			}
			return key;
		}

		@Override
		public void setGanttState(Module module, String name, String context) {
			
			String key = getContextKey(module, name);
			IPropertyBean localContextState = getDataStore();
			// The first save of a name registers it in the shared list and records the current
			// user, checked, as the only share user in the configuration, stored as a JSON array.
			if(!hasContextName(module, name)){
				addShareContextName(module, name);
				GanttConfiguration config = GanttAppContext.getInstance().getConfiguration();
				JSONArray array = new JSONArray();
				JSONObject object = new JSONObject();
				object.put("name", JiraUtil.getCurrentUserId());
				object.put("checked", true);
				array.add(object);
				config.setEnableShareUsers(module.getId(),name,array.toString());
			}else{
				// On a later save, the customFields values of the new and stored states are
				// compared, and renewCTS runs only when they are equal; any failure here is logged
				// and the save goes on.
				try {
					JSONObject contextData = (JSONObject) JSONSerializer.toJSON(context);
					String newValue = contextData.getString("customFields");
					if (newValue == null)
						newValue = "";
					String oldContext = localContextState.getText(key);
					JSONObject oldContextData = (JSONObject) JSONSerializer.toJSON(oldContext);
					String oldValue = oldContextData.getString("customFields");
					if (oldValue == null)
						oldValue = "";
					if (oldValue.equals(newValue)) {
						GanttAppContext.getInstance().getConfiguration().renewCTS();
					}

				}catch (Exception e){
					AppLogger.log("ganttStateStore: setGanttState errey message = " + e.getMessage());
				}
			}
			// Through GanttStateStore.setContextName, the shared name becomes the current user's
			// selected context before the text is written.
			setContextName(module, name);
			// Written under the empty-user-id key that getGanttState reads.
			localContextState.setText(key, context);
		}

		public String getGanttState(Module module) {
			// The state of the current user's context name, under the key setGanttState writes.
			String contextName = getContextName(module);
			String key = getContextKey(module, contextName);
			IPropertyBean localContextState = getDataStore();
			if (localContextState.exists(key)){
				return localContextState.getText(key);
			}
			throw new RuntimeException(JiraUtil.getI18NText("gantt.error.contextNotfound", contextName));
		}
	}
}
