/*
 * Builds the JSON payloads a Gantt front end reads: projects, components, versions, assignees,
 * groups, permissions, shared contexts and working calendars, using json-lib JSONObject and
 * JSONArray. toProjectsJSON is the heavy path. For each chosen project it calls
 * createProjectAppData, which pulls in toComponentJSON, toAssigneesJSON, toVersionJSON,
 * getUserPermission and getProjectWorkflow, while ifNeedLoadAll picks where versions come from. A
 * second group of methods edits a flat single-quoted map string such as {'a':'1','b':'2'} by plain
 * text search instead of a parser, and ifNeedLoadAll reads its group-by flag through one of them.
 * Every method is static and keeps no state of its own; shared state is read from the module's
 * state manager and the global GanttConfiguration.
 */
package com.obvelin.jira.util;

import com.obvelin.jira.api.IComponentBean;
import com.obvelin.jira.api.IGroupBean;
import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.api.IVersionBean;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.module.ModuleFactory;
import com.obvelin.jira.ondemand.rest.RestAdapterFactory;
import com.obvelin.jira.ondemand.rest.client.api.domain.Permission;
import com.obvelin.jira.plugins.AppLogger;
import com.obvelin.jira.plugins.CalendarStoreUtil;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.plugins.LoadingData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.lang.StringEscapeUtils;

public class JsonUtil {
	private static final boolean JGCP_DEV = true;
	
	/**
	 * change list to json array string
	 * 
	 * @param issues
	 * @return
	 */
	public static String issueToKeyArray(final Collection<IIssueBean> issues) {
		// Each element is only the issue key string, in the collection's iteration order.
		final JSONArray array = new JSONArray();
		for (final IIssueBean issue : issues)
			array.add(issue.getKey());
		return array.toString();
	}
	
	
	
	/**
	 * Reduced form of createProjectAppData used by toUpdateProjectsJSON: it carries only the
	 * percent done, so progress can be refreshed without rebuilding filters, permissions or
	 * workflows.
	 */
	private static JSONObject createUpdateProjectAppData(final Module module, final IProjectBean project) {
		final JSONObject projectData = new JSONObject();
        int done = project.getPercentDone(null);
        projectData.put("done", done);
        
	    return projectData;
	}
	
	/**
	 * Builds the full per-project object: agile flag, percent done, issue types, components,
	 * assignees, versions, key, name and avatar, permission flags, workflows and the grant flag,
	 * in that order.
	 */
	private static JSONObject createProjectAppData(final Module module, final IProjectBean project, final LoadingData loadingData) {
	    final JSONObject projectData = new JSONObject();
		
		if (AppLogger.isDebugEnabled()) {
            AppLogger.log("Project standardTaskTypes.", module);
        }
        
        // add is agile flag
        if(GHIntegrationUtil.isProjectGranted(project.getId())) {
        	projectData.put("agile", true);
        }
        
        int done = project.getPercentDone(null);
        projectData.put("done", done);
        
        // The issue type lists arrive as JSON text and are parsed back into JSONArray objects, so
        // they nest as arrays rather than as quoted strings.
        final JSONArray standardData = JSONArray.fromObject(JiraUtil.getStandardIssueTypesJson(project));
        projectData.put("standardTaskTypes", standardData);
	                
        if (AppLogger.isDebugEnabled()) {
            AppLogger.log("Project subTaskTypes.", module);
        }
        final JSONArray subtaskData = JSONArray.fromObject(project.getSubtaskTypesJson());
        projectData.put("subTaskTypes", subtaskData);
                
        if (AppLogger.isDebugEnabled()) {
                	AppLogger.log("Project components.", module);
                }
        Collection<IComponentBean> components = null;
                    components = loadingData.getTaskComponents(project);
                    
        boolean ifAllComponents = false;
        // ifAllComponents is written as false here and components always come from loadingData;
        // ifNeedLoadAll is not consulted for components.
        projectData.put("ifAllComponents", ifAllComponents);
        projectData.put("components", toComponentJSON(components, project, module.getStateManager().getDoneScope()));
        
        if (AppLogger.isDebugEnabled()) {
        	AppLogger.log("Project assignees.", module);
        }
        Collection<IUserBean> assignees = null;
        assignees = loadingData.getTaskUsers(true);
        
        boolean ifAllAssignees = false;
        
        projectData.put("ifAllAssignees", ifAllAssignees);
        projectData.put("assignees", toAssigneesJSON(assignees));
        
        if (AppLogger.isDebugEnabled()) {
                	AppLogger.log("Project versions.", module);
                }
                
        Collection<IVersionBean> versions = null;
        boolean ifAllVersions = false;
        
        // When ifNeedLoadAll says every version is wanted, the whole project list is sent and
        // ifAllVersions is true; otherwise only versions that loadingData links to the project's
        // tasks are sent.
        if (ifNeedLoadAll(module, GanttConstants.GROUP_VERSIONS_ID)) {
        	String isShowReleasedVersion = module.getStateManager().isShowReleasedVersion();
        	// The setting is compared as text, so only the exact lowercase "true" selects released
        	// versions as well; any other value sends unreleased ones only.
        	if (isShowReleasedVersion.equals("true")) {
        		versions = project.getVersions();
        		projectData.put("ifShowReleased", true);
        	} else {
        		versions = project.getUnreleasedVersions();
        		projectData.put("ifShowReleased", false);
        	}
                    ifAllVersions = true;
                    
        } else {
        	ifAllVersions = false;
                    
                    versions = loadingData.getTaskVersions(project);
        }
        projectData.put("ifAllVersions", ifAllVersions);
        projectData.put("versions", toVersionJSON(versions, project, module.getStateManager().getDoneScope()));
                
        projectData.put("key", project.getKey());
        
        projectData.put("name", project.getName());
        
        projectData.put("avatarFileName", project.getAvatarFileName());
        
        if (AppLogger.isDebugEnabled()) {
        	AppLogger.log("Project permissions.", module);
        }
        // Permissions and workflows are put in as JSON text built by the helpers below, not as
        // nested objects built here.
        projectData.put("permissions", getUserPermission(project));
                
        if (AppLogger.isDebugEnabled()) {
        	AppLogger.log("Project workflows.", module);
        }
        projectData.put("workflows", getProjectWorkflow(project));
        
        if (AppLogger.isDebugEnabled()) {
            AppLogger.log("Project isGHGranted.", module);
        }
        projectData.put("isGHGranted", GHIntegrationUtil.isProjectGranted(project.getId()));
        return projectData;
	}
	
	/**
	 * Decides whether a filter dimension should list every value instead of only the values
	 * present in loaded tasks. It is true when the dimension's selection string contains ALL_ID,
	 * or when empty groups are shown for the current group-by and that group-by is this type or a
	 * custom grouping that names it.
	 */
	private static boolean ifNeedLoadAll(final Module module, final String type) {
		if (GanttConstants.GROUP_VERSIONS_ID.equals(type)) {
				String selectedVersion = module.getStateManager().selectedVersions();
				// indexOf makes this a substring test on the whole selection string, which can
				// list several ids.
				if (selectedVersion != null && selectedVersion.indexOf(GanttConstants.ALL_ID) >=0) {
					return true;
				}
		} else if (GanttConstants.GROUP_COMPONENTS_ID.equals(type)) {
			String selectedComponents = module.getStateManager().selectedComponents();
			if (selectedComponents != null && selectedComponents.indexOf(GanttConstants.ALL_ID) >=0) {
				return true;
			}
		} else if (GanttConstants.GROUP_ASSIGNEES_ID.equals(type)) {
			String selectedAssignees = module.getStateManager().selectedAssignees();
			if (selectedAssignees != null && selectedAssignees.indexOf(GanttConstants.ALL_ID) >=0) {
				return true;
			}
		}
		
		
		String groupBy = module.getStateManager().getGroupBy();
		String showEmptyGroupBy = module.getStateManager().getShowEmptyGroupBy();
		// The show-empty setting is a flat map string keyed by group-by id; for {'x':'true'} with
		// groupBy x this yields "true". A missing key yields "", and Boolean.valueOf reads that as
		// false.
		String ifEmpty = getValueBykey(showEmptyGroupBy, groupBy);
		
		if (Boolean.valueOf(ifEmpty)) {
			if (groupBy.equals(type)) {
				return true;
			} else if (groupBy.equals(GanttConstants.GROUP_CUSTOM_ID)){
				// check the group by customs
				String selectGroupBy = module.getStateManager().getSelectGroupBy();
				// contains is a plain substring test on the custom selection string.
				if (selectGroupBy.contains(type)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Copies the workflow map into a JSON object and returns its text.
	 */
	private static String getProjectWorkflow(final IProjectBean project) {
		final JSONObject jsonObject = new JSONObject();
        final Map<String, String> map = JiraUtil.getWorkflowMap(project);
        
        for(Map.Entry<String, String> entry : map.entrySet()){  
            String key = entry.getKey();
            // A null key is stored under "", so if the map also holds an entry with the key "" the
            // one iterated later replaces the other.
            if (key == null) {
            	key = "";
            }
            jsonObject.put(key, entry.getValue());  
        }
        return jsonObject.toString();
	}
	
	/**
	 * Returns the current user's flags for this project as JSON text. Each flag is true when the
	 * permission map fetched over REST contains the given numeric id; BR_P instead asks the
	 * project whether the user can browse it.
	 */
	private static String getUserPermission(IProjectBean project) {
		final Map<Integer, Permission> permissions = RestAdapterFactory.getInstance().getCurrentUserPermission(project.getKey());
        final IUserBean user = JiraUtil.getRemoteUser();
        final JSONObject permissionObject = new JSONObject();
        // Anonymous users get no flags at all, so the result is "{}".
        if (!user.isAnonymous()){
            permissionObject.put("AD_P", permissions.containsKey(23));
            permissionObject.put("BR_P", project.canBrowse(user));
            permissionObject.put("CR_I", permissions.containsKey(11));
            permissionObject.put("AS_I", permissions.containsKey(13));
            permissionObject.put("ED_I", permissions.containsKey(12));
            permissionObject.put("DE_I", permissions.containsKey(16));
            permissionObject.put("LN_I", permissions.containsKey(21));
            permissionObject.put("SC_I", permissions.containsKey(28));
            permissionObject.put("SS_I", permissions.containsKey(26));
            permissionObject.put("RS_I", permissions.containsKey(14));             
            permissionObject.put("CL_I", permissions.containsKey(18));
            permissionObject.put("WK_I", permissions.containsKey(20));          
            permissionObject.put("MV_I", permissions.containsKey(25));        
            permissionObject.put("MD_R", permissions.containsKey(30));
            permissionObject.put("CM_I", permissions.containsKey(15));
            permissionObject.put("VI_V", permissions.containsKey(29));         
        }
        return permissionObject.toString();
	}
	
	/**
	 * change collection to json object
	 * 
	 * @param module
	 * @param currentProjects
	 * @return
	 */
	public static JSONObject toUpdateProjectsJSON(final Module module, final Collection<IProjectBean> currentProjects) {
	    // Results are keyed by project id. A null or empty collection gives {}, and a second
	    // project with the same id replaces the first.
	    final JSONObject current = new JSONObject();

        if (currentProjects != null && currentProjects.size() > 0) {
            for (final IProjectBean project : currentProjects) {
                current.put(project.getId(), createUpdateProjectAppData(module, project));
            }
        } 
        
        return current;
	}
	
	/**
	 * change collection to json object
	 * 
	 * @param module
	 * @param projects
	 * @param currentProjects
	 * @param loadingData
	 * @return
	 */
	public static String toProjectsJSON(final Module module, final Collection<IProjectBean> projects, final Collection<IProjectBean> currentProjects, final LoadingData loadingData) {
		// Output shape: {current:{id:data}, currentSize, all:{id:{key,avatarId,name}}, allName},
		// returned as text.
		final JSONObject builder = new JSONObject();
		if (AppLogger.isDebugEnabled()) {
			AppLogger.log("toProjectsJSON current.", module);
		}
		final JSONObject current = new JSONObject();
		// Projects passed in take priority; the stored selection is only read when none are given.
		if (currentProjects != null && currentProjects.size() > 0) {
		    for (final IProjectBean project : currentProjects) {
                current.put(project.getId(), createProjectAppData(module, project, loadingData));
            }
		} else {
		    final IStateManager stateManager = module.getStateManager();
			final String value = stateManager.selectedProjects();
			// The selection is semicolon-separated. For "10001;;10002" split yields "10001", ""
			// and "10002", and the empty piece is skipped by the length check.
			final String[] ids = value.split(";");
			for (final String projectId : ids){
			    if (projectId.length() > 0){
		            try {
		            	// An ALL_ID entry expands to every project in projects, then moves on to
		            	// the next id without parsing it as a number.
		            	if (projectId.equals(GanttConstants.ALL_ID)){
		            		for (final IProjectBean project : projects) {
		            			if (project!=null)
		            				current.put(project.getId(), createProjectAppData(module, project, loadingData));
		    	    		}
		            		continue;
		            	}
		            	final IProjectBean project = JiraUtil.getProject(Long.parseLong(projectId));
		            	if (project!=null)
                            current.put(project.getId(), createProjectAppData(module, project, loadingData));
		            } catch (NumberFormatException e){
		                e.printStackTrace();
		            }
			    }
			}
		}
		builder.put("current", current);

		// current is keyed by id, so a project reached both through ALL_ID and through its own id
		// counts once.
		builder.put("currentSize", current.size());
				    
        if (AppLogger.isDebugEnabled()) {
            AppLogger.log("toProjectsJSON all.", module);
        }
        final JSONObject all = new JSONObject();
        for (final IProjectBean project : projects){
        	JSONObject obj = new JSONObject();
        	obj.put("key", project.getKey());
        	obj.put("avatarId", project.getAvatarId());
        	// Only names in the "all" list are HTML-escaped; names inside "current" are written as
        	// the project returns them.
        	obj.put("name", escapeHtml(project.getName()));
        	
        	all.put(project.getId(), obj);
        }
		builder.put("all", all);
		
		if (AppLogger.isDebugEnabled()) {
			AppLogger.log("toProjectsJSON allName.", module);
		}
		builder.put("allName", JiraUtil.getI18NText("gantt.init.filter.all"));
		
		final String value = builder.toString();
		if (AppLogger.isDebugEnabled()) {
			AppLogger.log("toProjectsJSON end.", module);
		}
		return value;
	}
	
	/**
	 * Treats container as a map string like {'a':'0','b':'1'} whose values are integer positions,
	 * moves key to position value, and shifts the others so the positions stay contiguous. Any
	 * exception is logged and the string is returned as it was passed in.
	 */
	public static String sortKeyValues(String container, String key, String value)
	{
		if(container != null && !"".equals(container.trim()))
		{
			try {
				Map<String,String> sortMap = new HashMap<String,String>();
				// Parsing strips the braces, splits on commas, then cuts around the colon. For
				// 'a':'3' the colon is at 3, so the key is substring(1,2) = a and the value is
				// substring(5,6) = 3. A comma or colon inside a key or value therefore splits
				// wrongly.
				String entries= container.substring(1, container.length() - 1);
				for(String entry : entries.split(","))
				{
					int index = entry.indexOf(":");
					sortMap.put(entry.substring(1, index -1), entry.substring(index + 2, entry.length() - 1));
				}
				

				if(sortMap.containsKey(key)) {
					int shift = 0;
					
					int oldValue = Integer.parseInt(sortMap.get(key));
					
					// Moving to an earlier position sets shift to 1, so entries in [new, old) go
					// up by one. For {'a':'0','b':'1','c':'2'}, moving c to 0 gives a=1, b=2, c=0.
					// A later position shifts entries in (old, new] down; an equal position
					// matches no range and moves nothing.
					if (Integer.parseInt(value) < oldValue) {
						shift = 1;
					}else{
						shift = -1;
					}
					
					for (@SuppressWarnings("rawtypes")
					Iterator iterator = sortMap.keySet().iterator(); iterator.hasNext();) {
					    String entryKey = (String) iterator.next();
					    int entryValue = Integer.parseInt(sortMap.get(entryKey));
					    if (entryKey.equals(key)) {
					    	sortMap.put(key, value);
					    	continue;
					    }
					    
					    if (shift > 0) {
					    	if (Integer.parseInt(value) <= entryValue && entryValue < oldValue) {
					    		sortMap.put(entryKey, Integer.toString(entryValue + 1));
							}
					    } else {
					    	if(Integer.parseInt(value) >= entryValue && entryValue > oldValue) {
					    		sortMap.put(entryKey, Integer.toString(entryValue - 1));
							}
					    }
					    
					}
				} else {
					// A new key is added at the given position without shifting the others, so two
					// keys can end up sharing one position.
					sortMap.put(key, value);
				}
				
				// The string is rebuilt from a HashMap, so entry order in the text is not kept;
				// only the values carry the ordering.
				container = "{";
				for (@SuppressWarnings("rawtypes")
				Iterator iterator = sortMap.keySet().iterator(); iterator.hasNext();) {
				    String entryKey = (String) iterator.next();
				    String entryValue = sortMap.get(entryKey);
				    container += "'" + entryKey + "':'" + entryValue + "',";
				}
				// Drops the trailing comma. The map always holds at least the moved or added key
				// here, so at least one entry is written.
				container = container.substring(0, container.length() - 1) + "}";
				
			} catch (Exception e) {
				AppLogger.log(e);
			}
		}
		else
		{
			// A null or blank container becomes a one-entry map. Quotes inside key or value are
			// not escaped.
			container = "{'" + key + "':'" + value + "'}";
		}
		
		return container;
	}
	
	
	/**
	 * Sets or adds one key in a flat map string without parsing it. For {'a':'1'} with key a and
	 * value 5, the search text 'a':' is found at 1, the value runs from 6 to the quote at 7, and
	 * the result is {'a':'5'}.
	 */
	public static String keyValues(String container, String key, String value)
	{
		if(container != null && !container.trim().equals("")) {
			String findKey = "'" + key +"':'";
			int keyLength = findKey.length();
			int index = container.indexOf(findKey);
			// The index must be above 0; the opening brace sits at 0, so a well-formed string
			// still matches its first key.
			if (index > 0) {
				int endKeyIndex = index + keyLength;
				int endIndex = container.indexOf("'", endKeyIndex);
				container = container.substring(0, endKeyIndex) + value + container.substring(endIndex);
			} else {
				// A missing key is added by dropping the closing brace and appending ,'k':'v'} to
				// the end.
				container = container.substring(0, container.length() - 1) + ",'" +key + "':'" + value  + "'}";
			}
		}
		else
		{
			container = "{'" + key + "':'" + value + "'}";
		}
		
		return container;
		
	}
	
	/**
	 * Reads one value from a flat map string, or returns "" for a blank container or a missing
	 * key.
	 */
	public static String getValueBykey(String container, String key)
	{
		String value = "";
		if(container != null && !container.trim().equals(""))
		{
			// Double quotes are turned into single quotes first, so JSON-style text such as
			// {"x":"true"} is read the same way and gives "true".
			container = container.replace("\"", "'");
			String findKey = "'" + key +"':'";
			int keyLength = findKey.length();
			int index=container.indexOf(findKey);
			if(index>0){
				int endKeyIndex = index + keyLength;
				int endIndex = container.indexOf("'", endKeyIndex);
				value = container.substring(endKeyIndex, endIndex);
			}else{
				value="";
			}
		}
		
		return value;
	}
	
	/**
	 * Removes one key from a flat map string and returns the rest; a key that is not found leaves
	 * the string as it was, and null or blank input returns "".
	 */
	public static String removeValueBykey(String container, String key){
		if(container == null||container.trim().equals(""))
			return "";
		else{
			String findKey = "'" + key +"':'";
			int keyLength = findKey.length();
			int index=container.indexOf(findKey);
			if(index>0){
				int endKeyIndex = index + keyLength;
				int endIndex = container.indexOf("'", endKeyIndex);	
				// The only entry in the map leaves an empty string, not {}.
				if(index==1&&endIndex==container.length() - 2)
					container = "";
				else
				{
					// For {'a':'1','b':'2'}, removing b finds it at 9 with its closing quote at
					// 15, the next-to-last position. index steps back to 8 to take the comma
					// before it, endIndex becomes 16, and the result is {'a':'1'}. Removing a
					// instead skips the closing quote and the comma after it, giving {'b':'2'}.
					if(endIndex==container.length() - 2)
					{
						index--;
					}
					else
						endIndex++;
					endIndex++;
					container = container.substring(0, index) + container.substring(endIndex);
				}
			}
		}
		
		return container;
	}
	
	
	
	/**
	 * transfer the components to json string
	 * 
	 * @param allComponents
	 * @param project
	 * @param doneScope
	 * @return
	 */
	public static String toComponentJSON(final Collection<IComponentBean> allComponents, final IProjectBean project, final String doneScope) {
	    // The grant is checked once before the loop. Ids are written as strings, percent done only
	    // for the global done scope, and a parent id only for granted projects where a parent is
	    // found.
	    final JSONArray json = new JSONArray();
	    boolean isGHProject = GHIntegrationUtil.isProjectGranted(project.getId());
	    for (final IComponentBean comp : allComponents) {
    		final JSONObject obj = new JSONObject();
    		obj.put("name", comp.getName());
    		obj.put("id", comp.getId() + "");
    		
    		if (IStateManager.DONE_SCOPE_GLOBAL.equals(doneScope)) {
        		obj.put("done", comp.getPercentDone());
    		}
    		
    		// add the parent component
        	if (isGHProject) {
        		
        		final IComponentBean parentComponent = GHIntegrationUtil.findParentComponent(comp, project);
        		
        			if (parentComponent != null) {
        	        	obj.put("parent", parentComponent.getId());
        	        }
        	}
        	
    		json.add(obj);
	    }
	    
		return json.toString();
	}
	
	/**
	 * The group name is used as both id and name.
	 */
	public static String toUserGroupJSON() {
		final Collection<IGroupBean> allGroups = JiraUtil.getAllGroups();
		final JSONArray json = new JSONArray();
		
		for (final IGroupBean group : allGroups){
		    final JSONObject obj = new JSONObject();
        	obj.put("id", group.getName());
        	obj.put("name", group.getName());
        	json.add(obj);
		}
		return json.toString();
	}
	
	/**
	 * Anonymous users are not listed one by one; if any are present, a single unassigned entry
	 * with UNASSIGNED_ID is appended at the end, and only one is added however many there are.
	 */
	public static String toAssigneesJSON(final Collection<IUserBean> assignableUsers){
		
		final JSONArray json = new JSONArray();
		boolean hasAnonymous = false;
		for (final IUserBean user : assignableUsers){
			final JSONObject obj = new JSONObject();
    		if (user.isAnonymous()){
    			hasAnonymous = true;
    			continue;
    		}
    		obj.put("name", user.getDisplayName(""));
    		obj.put("id", user.getName(""));
    		
    		// jiraGroup joins the user's group names with ", " in the Set's iteration order; a
    		// user with no groups gets "".
    		final Set<String> groupNames = JiraUtil.getGroupNamesForUser(user.getName(""));
    		String group = "";
    		for (final String g : groupNames) {
    			if ("".equals(group)) {
    				group = g;
    			} else {
    				group = group + ", " + g;
    			}
    		}
    		obj.put("jiraGroup", group);
    		json.add(obj);
    	}
		
		if (hasAnonymous){
			final JSONObject obj = new JSONObject();
			obj.put("name", JiraUtil.getI18NText("gantt.init.filter.unassigned"));
        	obj.put("id", GanttConstants.UNASSIGNED_ID);
        	json.add(obj);
		}
		
		return json.toString();
	}
	
	/**
	 * A null or empty array gives [] in this overload and in the generic one below.
	 */
	public static JSONArray convertToJSONArray(final int[] array){
	    final JSONArray json = new JSONArray();
	    if (array != null && array.length > 0){
	        for (final int item : array){
	            json.add(item);
	        }
	    }
	    return json;
	}
	
	public static <T> JSONArray convertToJSONArray(final T[] array){
	    final JSONArray json = new JSONArray();
	    if (array != null && array.length > 0){
	        for (final T item : array){
	            json.add(item);
	        }
	    }
	    return json;
	}
	
	/**
	 * transfer days to json array of times
	 * 
	 * @param days
	 * @return
	 */
	
	public static JSONArray convertDateToJSONArray(final Date[] days){
		final JSONArray json = new JSONArray();
		if (days != null && days.length > 0){
			for (final Date d : days){
				json.add(d.getTime());
			}
		}
		return json;
	}
	
	/**
	 * transfer the versions to json string
	 * 
	 * @param allVersions
	 * @param project
	 * @param doneScope
	 * @return
	 */
	public static String toVersionJSON(final Collection<IVersionBean> allVersions, final IProjectBean project, final String doneScope) {
	    // The released flag is not read from the version itself: a version counts as released
	    // unless its id matches one in the project's unreleased list, which is scanned once for
	    // every version.
	    final JSONArray json = new JSONArray();
	    Collection<IVersionBean> unreleases = project.getUnreleasedVersions();
	    boolean isGHProject = GHIntegrationUtil.isProjectGranted(project.getId());
	    for (final IVersionBean ver : allVersions) {
    		final JSONObject obj = new JSONObject();
    		obj.put("name", ver.getName());
    		
    		// Ids carry VERSION_ID_PREFIX, and parent ids below get the same prefix, so they match
    		// the ids the front end sees.
    		String id = VersionUtil.VERSION_ID_PREFIX + ver.getId();
    			obj.put("id", id);
    		
    		boolean isReleased = true;
    		for (IVersionBean version : unreleases) {
    			if (version.getId() == ver.getId()) {
    				isReleased = false;
    				break;
    			}
    		}
    		
    		obj.put("released", isReleased);
    		if (IStateManager.DONE_SCOPE_GLOBAL.equals(doneScope)) {
        		if (isReleased) {
        			// Released versions report 100 percent done without asking the version.
        			obj.put("done", 100);
        		} else {
        			obj.put("done", ver.getPercentDone(null));
        		}
    		}
    		
    		// add the parent version
        	if (isGHProject) {
        		
        		final IVersionBean parentVersion = GHIntegrationUtil.findParentVersion(ver);
        		
        			if (parentVersion != null) {
        				obj.put("parent", VersionUtil.VERSION_ID_PREFIX + parentVersion.getId());
        	        }
        	}
        	
    		json.add(obj);
	    }
		return json.toString();
	}
	
	/**
	 * transfer string json to json object
	 * 
	 * @param data
	 * @return
	 */
	public static JSON parseJSON(final String data) {
	    try{
	    	return JSONSerializer.toJSON(data);
	    } catch (JSONException e){
	        throw new RuntimeException(data);
	    }
	}
	
	public static String getContextSettings(final Module module) {
		final JSONObject result = new JSONObject();
		final String[] contextNames = module.getGanttStateStore().getMultiContextNames(module);
		// The contextNames key is omitted when there are no names, giving "{}".
		if(contextNames!=null&&contextNames.length>0){
			result.put("contextNames", contextNames);
		}
		return result.toString();
	}
	
	/**get contexts*/
	public static String getUserShareContexts(final Module module, final IUserBean user) {
		final JSONArray jc = new JSONArray();
		final GanttConfiguration config = GanttAppContext.getInstance().getConfiguration();
		
		final String contexts = module.getGanttStateStore().getShareContextNames(module);
		final String[] contextArr = contexts.split(";");
		
		String moduleId = module.getId();
		// For portfolio gadget ids that have a '-' at or before the end of the prefix, the text
		// from the last '-' onward is removed. The group and user lookups use this shortened id,
		// but the filter lookup below uses module.getId() unchanged.
		if (moduleId.startsWith(ModuleFactory.GADGET_PORTFOLIO) 
				&& moduleId.lastIndexOf('-', ModuleFactory.GADGET_PORTFOLIO.length()) > 0){
			moduleId = moduleId.substring(0, moduleId.lastIndexOf('-'));
		}
		
		for(int i=0;i<contextArr.length;i++){
			final String context = contextArr[i];
			if(!context.equals("")){
				final JSONObject c=new JSONObject();
				c.put("context", context);
				
				boolean checked = false;
				
				String groups = config.getEnableShareGroups(moduleId, context);
				// The casts expect each configuration value to parse as a JSON array of objects,
				// each with name and checked fields.
				final JSONArray groupArray =(JSONArray)JSONSerializer.toJSON(groups);
				
				boolean ifExist=false;
				Collection<String> groupSet = user.getGroupNamesForUser();
				for(String group:groupSet){
					for(int j=0;j<groupArray.size();j++){
						JSONObject nodeObject=(JSONObject) groupArray.get(j);
						String name = nodeObject.getString("name");
						if(name.equals(group)){
							ifExist=true;
							String ifcheck=nodeObject.getString("checked");
							if(Boolean.valueOf(ifcheck))
								checked = true;
						}
					}
				}
				
				final String users = config.getEnableShareUsers(moduleId, context);
				final JSONArray userArray =(JSONArray)JSONSerializer.toJSON(users);
				for(int j=0;j<userArray.size();j++){
					final JSONObject nodeObject=(JSONObject) userArray.get(j);
					final String name = nodeObject.getString("name");
					if(user.hasName(name)){
						ifExist=true;
						final String ifcheck=nodeObject.getString("checked");
						if(Boolean.valueOf(ifcheck))
							checked = true;
					}
				}
				
				// add filter
				final String filters = config.getShareNameFilters(module.getId(), context);
				final JSONArray namedFilter = (JSONArray)JSONSerializer.toJSON(filters);
				
				// Only the first named filter is attached.
				if (namedFilter != null && namedFilter.size() > 0){
					final JSONObject filterObj = (JSONObject)namedFilter.get(0);
					c.put("filter", filterObj);
				}
				
				if(ifExist){
					c.put("checked", checked);
					jc.add(c);
				}
			}
		}
		
		return jc.toString();
	}
	
	/**get contexts*/
	public static String getShareContexts(final Module module) {
		final JSONArray jc = new JSONArray();
		final GanttConfiguration config = GanttAppContext.getInstance().getConfiguration();
		
		final String contexts = module.getGanttStateStore().getShareContextNames(module);
		final String[] contextArr = contexts.split(";");
		for(int i=0;i<contextArr.length;i++){
			final String context = contextArr[i];
			if(!context.equals("")){
				final JSONObject c=new JSONObject();
				c.put("context", context);
				
				final String groups = config.getEnableShareGroups(module.getId(),context);
				
				final String users = config.getEnableShareUsers(module.getId(),context);
				
				final String filters = config.getShareNameFilters(module.getId(),context);
				
				c.put("groups", groups);
				c.put("users", users);
				c.put("filters", filters);
				
				jc.add(c);
			}
		}
		
		return jc.toString();
	}
	
	/**
	 * transfer map to json array string
	 * 
	 * @param map
	 * @param existEmpty 
	 * @return
	 */
	public static String convertMapToJSONString(Map<String, String> map, boolean existEmpty){
		final JSONArray array = new JSONArray();
		
		final StringBuilder builder = new StringBuilder();
		if(map != null){
			if (existEmpty) {
				JSONObject object = new JSONObject();
				object.put("id", "-1");
				object.put("name", "");
				array.add(object);
			}
			final Set<String> keySet = map.keySet();
			for(final String id : keySet){
				if(builder.length() > 0){
					builder.append(",");
				}
				
				final String name = map.get(id);
				final JSONObject object = new JSONObject();
				object.put("id", id);
				object.put("name", name);
				array.add(object);
			}
		}

		return array.toString();
	}
	
	/**
	 * Maps calendar id to name; if two calendars share an id, the one read later wins.
	 */
	public static Map<String,String> getWorkingCalendarNameMap(){
		final GanttConfiguration config = GanttAppContext.getInstance().getConfiguration();
		List<JSONObject> list = CalendarStoreUtil.getCalendarsList(config);
		Map<String,String> nameMap = new HashMap<String,String>();
		for(JSONObject cJSON:list){
			String id  = (String)cJSON.get(CalendarStoreUtil.ID);
			String name= (String)cJSON.get(CalendarStoreUtil.NAME);
			nameMap.put(id, name);
		}
		return nameMap;
	}
	
/**
 * Builds a calendar tree by recursion. Entries whose parent id is null, empty or equal to this
 * node's id become children of this node; all the others are passed down to be matched under each
 * child.
 */
private static JSONObject appendChildren(JSONObject pJSON,List<JSONObject> list){
		
		List<JSONObject> childNodes = new ArrayList<JSONObject>();
		List<JSONObject> unplaced = new ArrayList<JSONObject>();
		String pjsonId = (String)pJSON.get("id");
		for(JSONObject c:list){
			String pid = (String)c.get(CalendarStoreUtil.PARENT_ID);
			if(pid==null || "".equals(pid) || pid.equals(pjsonId)){
				JSONObject node = new JSONObject();
				String id  = (String)c.get(CalendarStoreUtil.ID);
				String name= (String)c.get(CalendarStoreUtil.NAME);
				node.put("id", id);
				node.put("text", name);
				childNodes.add(node);
			}
			else{
				unplaced.add(c);
			}
		}
		
		if(childNodes.size()>0){
			for(JSONObject json:childNodes){
				// The expanded or leaf flag depends on whether any entries are still unplaced
				// overall, not on whether this child itself ends up with children.
				if(unplaced.size()>0){
					json.put("expanded", true);
				}
				else{
					json.put("leaf", true);
				}
				// The child node is changed in place, so the returned value is not needed. Entries
				// whose parent id never appears in the tree are never placed.
				appendChildren(json,unplaced);
			}
		}
		pJSON.put("children", childNodes);
		return pJSON;
	}

	/**
	 * get working calendars sort by calendar parent id
	 * @return
	 */
	public static JSONObject getWorkingCalendarTreeJson(){
		final GanttConfiguration config = GanttAppContext.getInstance().getConfiguration();
		List<JSONObject> list = CalendarStoreUtil.getCalendarsList(config);
		JSONObject root = new JSONObject();
		root=appendChildren(root,list);
		return root;
	}
	
	
	/**
	 * Thin wrapper over the commons-lang escaper, as is escapeHtml below.
	 */
	public static String escapeJavaScript(String value) {
		return StringEscapeUtils.escapeJavaScript(value);
	}
	
	
	public static String escapeHtml(String value) {
		return StringEscapeUtils.escapeHtml(value);
	}
}
