/*
 * Holds per-session copies of data fetched over the REST API so repeated lookups skip the server:
 * projects and their versions, issue types, users, fields, issues, JQL counts, workflows,
 * permissions, assignable users, link types, priorities and license status. Keyed entries live in
 * HashMaps that each keyed setter creates on first use, and each keyed getter returns null both
 * when its map was never made and when the key is absent. Two derived maps, versions by id and
 * project keys by id, are built lazily from the cached project list. clearCache drops every entry
 * at once, after which each getter reports null until new data is stored.
 */
package com.obvelin.jira.ondemand.rest;

import com.atlassian.jira.rest.client.api.domain.Field;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.IssueType;
import com.atlassian.jira.rest.client.api.domain.IssuelinksType;
import com.atlassian.jira.rest.client.api.domain.Priority;
import com.atlassian.jira.rest.client.api.domain.Project;
import com.atlassian.jira.rest.client.api.domain.User;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.api.IVersionBean;
import com.obvelin.jira.ondemand.rest.client.api.domain.LicenseStatus;
import com.obvelin.jira.ondemand.rest.client.api.domain.Permission;
import com.obvelin.jira.ondemand.rest.client.api.domain.Workflow;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestCache {
	/**
	 * Source for the lazily derived cachedVersions and projectIdKeyMap; each of those is built
	 * from whatever list is present on its first use.
	 */
	protected List<IProjectBean> cachedProjects;
	protected Map<Long, IVersionBean> cachedVersions;
	protected Map<Long, String>projectIdKeyMap;


	protected List<IssueType> cachedIssueTypes;
	protected IssuelinksType cachedSubtaskLink;
	
	protected IUserBean cachedLoginUser;
	protected Map<String, IUserBean> cachedUsers;
	protected Map<String, Field> cachedFields;
	protected Map<String, Project> cachedProjectsMap;


	protected Map<String, Integer> cachedJqlResults;
	protected Map<String, Issue> cachedIssuesMap;
	protected Map<String, List<Workflow>> cachedProjectWorkflows;
	
	protected Map<String, Map<Integer, Permission>> cachedPermissions;
	protected Map<String, List<User>>cachedAssignableUsers;
	protected LicenseStatus cachedLicenseStatus;
	protected Map<String, IssuelinksType>cachedIssuelinksType;
	protected Collection<Priority>cachedPriorities;

	
	/**
	 * The issue map is emptied before being dropped, so any code still holding that same map
	 * object sees it empty as well; every other field is simply set to null and is rebuilt by its
	 * setter or derived getter on next use.
	 */
	protected void clearCache(){
		if(cachedIssuesMap != null)
			cachedIssuesMap.clear();
		cachedProjects = null;
		cachedVersions = null;
		projectIdKeyMap = null;
	
		cachedIssueTypes = null;
		cachedSubtaskLink = null;
		
		cachedLoginUser = null;
		cachedUsers = null;
		cachedFields = null;
		cachedProjectsMap = null;
	
	
		cachedJqlResults = null;
		cachedIssuesMap = null;
		cachedProjectWorkflows = null;
		
		cachedPermissions = null;;
		cachedAssignableUsers= null;;
		cachedLicenseStatus = null;;
		cachedIssuelinksType = null;;
		cachedPriorities = null;;
	}

	protected void setCachedLicenseStatus(LicenseStatus licenseStats) {
		this.cachedLicenseStatus = licenseStats;
	}

	protected LicenseStatus getCachedLicenseStatus() {
		return this.cachedLicenseStatus ;
	}

	/**
	 * A later call with the same key replaces the earlier list; a stored null list cannot be told
	 * apart from a missing key in the getter.
	 */
	protected void setCachedAssignableUsers(String key, List<User> users) {
		if(this.cachedAssignableUsers == null){
			this.cachedAssignableUsers =new HashMap<String, List<User>>();
		}
		this.cachedAssignableUsers.put(key, users);
	}

	protected List<User> getCachedAssignableUsers(String key) {
		if(this.cachedAssignableUsers != null){
			return cachedAssignableUsers.get(key);
		}
		return null;
	}
	
	protected void setCachedPermissions(String key, Map<Integer, Permission> permissions) {
		if(this.cachedPermissions == null){
			this.cachedPermissions =new HashMap<String, Map<Integer, Permission>>();
		}
		this.cachedPermissions.put(key, permissions);
	}

	protected Map<Integer, Permission> getCachedPermissions(String key) {
		if(this.cachedPermissions != null){
			return cachedPermissions.get(key);
		}
		return null;
	}

	protected void setCachedProjectWorkflow(String key, List<Workflow> workFlows) {
		if(cachedProjectWorkflows == null){
			cachedProjectWorkflows = new HashMap<String, List<Workflow>>();
		}
		this.cachedProjectWorkflows.put(key, workFlows);
	}
	
	protected List<Workflow> getCachedProjectWorkflow(String key){
		if(this.cachedProjectWorkflows != null){
			return cachedProjectWorkflows.get(key);
		}
		return null;
	}
	
	/**
	 * Keyed by the exact query text, so "fixVersion=10" and "fixVersion = 10" are separate
	 * entries.
	 */
	protected void setCachedJqlResults(String jql, Integer count) {
		if(this.cachedJqlResults == null){
			this.cachedJqlResults = new HashMap<String, Integer>();
		}
		this.cachedJqlResults.put(jql, count);
	}

	
	protected Integer getCachedJqlResults(String jql) {
		if(this.cachedJqlResults != null){
			return cachedJqlResults.get(jql);
		}
		return null;
	}

	protected void setCachedIssue(String key, Issue issue){
		if(this.cachedIssuesMap == null){
			cachedIssuesMap = new HashMap<String, Issue>();
		}
	    this.cachedIssuesMap.put(key, issue);
	}
	
	protected Issue getCachedIssue(String key){
		if(this.cachedIssuesMap != null){
			return cachedIssuesMap.get(key);
		}
		return null;
	}
	
	protected void setCachedProject(String key, Project p){
		if(this.cachedProjectsMap == null){
			cachedProjectsMap = new HashMap<String, Project>();
		}
	    this.cachedProjectsMap.put(key, p);
	}
	
	protected Project getCachedProject(String key){
		if(this.cachedProjectsMap != null){
			return cachedProjectsMap.get(key);
		}
		return null;
	}

	/**
	 * Unlike the keyed caches, fields, issue types, link types and priorities are stored and
	 * returned as whole collections, replaced wholesale by their setters.
	 */
	protected Map<String, Field> getCachedFields() {
		return cachedFields;
	}
	protected void setCachedFields(Map<String, Field> cachedFields) {
		this.cachedFields = cachedFields;
	}


	protected IUserBean getCachedLoginUserBean() {
		return cachedLoginUser;
	}

	protected void setCachedLoginUserBean(IUserBean cachedUser) {
		this.cachedLoginUser = cachedUser;
	}
	
	protected IUserBean getCachedUserBeanByKey(String key) {
		if(this.cachedUsers !=  null){
			return this.cachedUsers.get(key);
		}
		return null;
	}

	protected void setCachedUserBeanByKey(String key, IUserBean user) {
		if(this.cachedUsers ==  null){
			this.cachedUsers = new HashMap<String, IUserBean>();
		}
		this.cachedUsers.put(key, user);
	}				

	protected IssuelinksType getCachedSubtaskLink() {
		return cachedSubtaskLink;
	}

	protected void setCachedSubtaskLink(IssuelinksType cachedSubtask) {
		this.cachedSubtaskLink = cachedSubtask;
	}

	protected List<IProjectBean> getCachedProjectBeans() {
		return cachedProjects;
	}

	protected void setCachedProjectBeans(List<IProjectBean> cachedProjects) {
		this.cachedProjects = cachedProjects;
	}

	/**
	 * Built once, when no version map exists yet but projects are cached, by walking each
	 * project's versions and indexing them by id; a repeated id keeps the last version seen. The
	 * map is then reused until clearCache nulls it, and stays null while no projects are cached.
	 */
	protected Map<Long, IVersionBean> getCachedVersionBeans() {
		if((cachedVersions == null) && cachedProjects != null){
			cachedVersions = new HashMap<Long, IVersionBean>();
			for (IProjectBean p : cachedProjects) {
				Collection<IVersionBean> versions = p.getVersions();
				for(IVersionBean v: versions){
					cachedVersions.put(v.getId(),v);
				}
			}
		}
		return cachedVersions;
	}
	/**
	 * Builds the id-to-key map from cached projects on first call, like getCachedVersionBeans; for
	 * example a project with id 10000 and key ABC makes getProjectKeyById(10000L) return "ABC".
	 * Returns null when no projects are cached or the id is unknown.
	 */
	protected String getProjectKeyById(Long id) {
		if(projectIdKeyMap == null && cachedProjects != null){
			projectIdKeyMap = new HashMap<Long, String>();
			for (IProjectBean p : cachedProjects) {
				projectIdKeyMap.put(p.getId(),p.getKey());
			}
		}
		if(projectIdKeyMap != null){
			return projectIdKeyMap.get(id);
		}
		return null;
	}
	

	protected List<IssueType> getCachedIssueTypes() {
		return cachedIssueTypes;
	}

	protected void setCachedIssueTypes(List<IssueType> cachedIssueTypes) {
		this.cachedIssueTypes = cachedIssueTypes;
	}

	protected Map<String, IssuelinksType> getCachedIssuelinksType() {
		return this.cachedIssuelinksType;		
	}

	protected void setCachedIssuelinksType(Map<String, IssuelinksType> cacheIssuelinksType) {
		this.cachedIssuelinksType = cacheIssuelinksType;
	}

	protected Collection<Priority> getCachedPriorities() {
		return this.cachedPriorities;
	}

	protected void setCachedPriorities(Collection<Priority> cachedPriorities) {
		this.cachedPriorities = cachedPriorities;
	}
}
