/*
 * Static helpers for the Gantt views. One-letter prefixes tag row ids by grouping kind. The other
 * helpers derive issue priority, walk sub-task trees, add project rows to a task list, and filter
 * issues by selected labels. The prefix checks compare only the start of the id, so any id
 * beginning with a listed letter matches.
 */
package com.obvelin.jira.util;

import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.JiraTaskList;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.plugins.GanttConstants;
import com.obvelin.jira.plugins.IStateManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommonUtil {
	public static final String COMPONENT_ID_PREFIX = "C";
	public static final String EPIC_ID_PREFIX = "E";
	public static final String ASSIGNEE_ID_PREFIX = "A";
	public static final String REPORTER_ID_PREFIX = "R";
	public static final String ISSUE_TYPE_ID_PREFIX = "I";
	public static final String STATUS_ID_PREFIX = "S";
	public static final String LABEL_ID_PREFIX = "L";
	public static final String SPRINT_ID_PREFIX = "T";
	public static final String PROJECT_ID_PREFIX = "P";

	/**
	 * Holds every prefix except STATUS_ID_PREFIX, so isGroupById returns false for "S5" and true
	 * for "A5". A null id is always false.
	 */
	public static final String[] GROUPBY_ID_PREFIXES = new String[]{PROJECT_ID_PREFIX, COMPONENT_ID_PREFIX, EPIC_ID_PREFIX, ASSIGNEE_ID_PREFIX, 
		REPORTER_ID_PREFIX, ISSUE_TYPE_ID_PREFIX, LABEL_ID_PREFIX, SPRINT_ID_PREFIX};
	
	public static boolean isGroupById(String id){
		for(String prefix : GROUPBY_ID_PREFIXES){
			if(id != null && id.startsWith(prefix)){
				return true;
			}
		}
		return false;
	}
	
	public static boolean isComponentId(String id){
		if(id != null && id.startsWith(COMPONENT_ID_PREFIX)){
			return true;
		}
		return false;
	}
	
	public static boolean isEPICId(String id){
		if(id != null && id.startsWith(EPIC_ID_PREFIX)){
			return true;
		}
		return false;
	}

	
	public static String transToProjectId(IProjectBean project){
		return PROJECT_ID_PREFIX+project.getId();
	}

	public static boolean isProjectId(String id){
		if(id != null && id.startsWith(PROJECT_ID_PREFIX)){
			return true;
		}
		return false;
	}
	
	
	/**
	 * When an issue has no priority id, a blocker issue type name (matched case-insensitively)
	 * gives "1" and any other type gives "3". A null issue gives an empty string.
	 */
	public static String getPriority(IIssueBean issue){
		if(issue == null){
			return "";
		}
		String priorityId = issue.getPriorityId();
		if(priorityId == null){
			if("blocker".equalsIgnoreCase(issue.getIssueTypeName())){
				priorityId = "1";
			}else{
				priorityId = "3";
			}
		}
		return priorityId;
	}


	/**
	 * Works depth-first: it appends a level's sub-tasks and then recurses into each one. For
	 * parent P with sub-tasks A and B, where A has A1, the list ends up A, B, A1. The given list
	 * is changed and returned.
	 */
	public static List<IIssueBean> getAllSubTasks(List<IIssueBean> allChildren, IIssueBean parentIssue) {
		Collection<IIssueBean> subTaskObjects = parentIssue.getSubTaskObjects();
		if(subTaskObjects != null){
			allChildren.addAll(subTaskObjects);
			for(IIssueBean issue : subTaskObjects){
				getAllSubTasks(allChildren, issue);
			}
			return allChildren;
		}else{
			return allChildren;
		}
	}
	
	
	/**
	 * Adds one row per project, with an id from JiraUtil.transToProjectId. Percent done is set
	 * only under the global done scope, computed for the current remote user.
	 */
	public static void updateProjects(Module module, Collection<IProjectBean> projects, JiraTaskList tasks) {
    	IUserBean user = JiraUtil.getRemoteUser();
		IStateManager manager = module.getStateManager();
    	for(IProjectBean project : projects){
    		String id = JiraUtil.transToProjectId(project);
    		
    		JiraTask jiraTask = new JiraTask(project);
    		jiraTask.setId(id);
    		jiraTask.setName(project.getName());
			if (IStateManager.DONE_SCOPE_GLOBAL.equals(manager.getDoneScope())){
				jiraTask.setLocalPercentDone(project.getPercentDone(user));
			}
			tasks.add(jiraTask);
		}
	}
	
	
	/**
	 * Null labels give an empty string, which filterLabels treats as an unlabeled issue.
	 */
	public static String getLabelString(IIssueBean issue){
		String result = "";
		Collection<String> labels = issue.getLabels();
		if(labels != null){
			StringBuilder sb = new StringBuilder();
			for(String l : labels){
				if(sb.length() > 0){
					sb.append(",");
				}
				sb.append(l);
			}
			result = sb.toString();
		}
		return result;
	}
	
	/**
	 * selectedLabels is semicolon-separated and must not be null. An issue passes if any of its
	 * labels is selected; for example, the selection "bug;ui" keeps an issue labeled "ui,perf" and
	 * drops one labeled only "perf". A null issue collection is returned as is.
	 */
	public static Collection<IIssueBean> filterLabels(Collection<IIssueBean> issues, String selectedLabels){
		// "-2" selects all labels
		if(Arrays.asList(selectedLabels.split(";")).contains(GanttConstants.ALL_ID) || issues == null){
			return issues;
		}

		List<IIssueBean> result = new ArrayList<IIssueBean>(issues.size());
		
		Set<String> labels = new HashSet<String>(Arrays.asList(selectedLabels.split(";")));
		// "-1" selects issues without labels
		boolean includeNullLabel = labels.contains("-1");
		// Empty entries from leading or doubled separators are removed so they match nothing.
		labels.remove("");
		
		for(IIssueBean issue : issues){
			String label = getLabelString(issue);
			//for null label
			if(label.length() == 0){
				if(includeNullLabel){
					result.add(issue);
				}
				continue;
			}
			
			//check labels
			for(String l : label.split(",")){
				if(labels.contains(l)){
					result.add(issue);
					break;
				}
			}
			
		}
		
		return result;
	}
	
	
}
