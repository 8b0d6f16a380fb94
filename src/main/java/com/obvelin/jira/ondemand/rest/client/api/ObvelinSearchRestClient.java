/*
 * Declares asynchronous search and user queries (issue counts by JQL, component or version, user
 * lookups and access checks, group names), each returning a Promise.
 * ObvelinAsynchronousJiraRestClient supplies the implementation, built on the /rest/api/2 base URI
 * and the shared HTTP client.
 */
package com.obvelin.jira.ondemand.rest.client.api;

import com.atlassian.jira.rest.client.api.domain.User;
import com.atlassian.util.concurrent.Promise;

public interface ObvelinSearchRestClient {
    Promise<Integer> findCount(String jql);
    Promise<Iterable<User>> getAssignableUsers(String projectKey);
    Promise<Iterable<User>> getAdminUsers();
    Promise<Iterable<User>> getUsersInGroup(String groupName);
    Promise<Boolean> isAssignable(String username, String projectKeys);
    Promise<Boolean> isViewable(String username, String projectKey);
    Promise<Integer> getComponentIssueCount(Long componentId);
    /**
     * Get version related issues count of all conditions
     * @param versionId
     * @return int array with there elements: total,unresolved,reserved(scheduled)
     */
    Promise<Integer[]> getVersionRelatedIssueCounts(Long versionId);
    Promise<Integer> getVersionUnresolvedIssueCount(Long versionId);
    Promise<Iterable<String>> getGroups();
}
