/*
 * Declares asynchronous metadata operations on the Jira server beyond the standard client:
 * statuses, application properties, issue link types, current-user preferences, permissions,
 * workflows and license status. Each method returns a Promise, so callers must claim or chain it
 * to get the value or see a failure. The implementation is built by
 * ObvelinAsynchronousJiraRestClient with both the server URI and the /rest/api/2 base URI.
 */
package com.obvelin.jira.ondemand.rest.client.api;

import com.atlassian.jira.rest.client.api.domain.IssuelinksType;
import com.atlassian.jira.rest.client.api.domain.Status;
import com.atlassian.util.concurrent.Promise;
import com.obvelin.jira.ondemand.rest.client.api.domain.LicenseStatus;
import com.obvelin.jira.ondemand.rest.client.api.domain.Permission;
import com.obvelin.jira.ondemand.rest.client.api.domain.StatusTransition;
import com.obvelin.jira.ondemand.rest.client.api.domain.Workflow;

import java.util.Map;

/**
 * Additional metadata operations on the JIRA server.
 * 
 */
public interface ObvelinMetadataRestClient {
	/**
	 * @return all statuses in jira
	 */
	Promise<Iterable<Status>> getStatuses();

	Promise<String> getApplicationProperty(String key);

	Promise<Map<String, String>> getApplicationProperties(String keyFilter);

	/**
	 * The Promise yields the link type as returned after creation, so its ID can later be passed
	 * to deleteIssueLinkType.
	 */
	Promise<IssuelinksType> createIssueLinkType(String name,
			String outwardLabel, String inwardLabel);

	Promise<Void> deleteIssueLinkType(Long issueLinkTypeId);

	Promise<String> getUserPreference(String key);

	Promise<Void> setUserPreference(String key, String prefValue);
	
	Promise<Void> deleteUserPreference(String key);
	
	Promise<Iterable<Permission>> getCurrentUserPermission(String projectKey);
	
	Promise<Iterable<Workflow>> getWorkflows();
	
	Promise<Iterable<Workflow>> getProjectWorkflows(String projectKey);
	
	Promise<Iterable<StatusTransition>> getWorkflowTransitions(String workflowName);
	
	Promise<LicenseStatus> getLicenseStatus();
}
