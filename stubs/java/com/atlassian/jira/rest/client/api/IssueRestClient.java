// Stand-in for the Jira REST Java client: the issue calls (read, create, edit, transitions, worklog).
package com.atlassian.jira.rest.client.api;

import com.atlassian.jira.rest.client.api.domain.BasicIssue;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.Transition;
import com.atlassian.util.concurrent.Promise;

import java.util.Map;

import org.codehaus.jettison.json.JSONObject;

public interface IssueRestClient {

	/**
	 * GET issue/{idOrKey}, expanded with names and schema.
	 */
	Promise<Issue> getIssue(String idOrKey);

	/**
	 * POST issue with {"fields": fieldsJson}; resolves to the id, key and self link of the new issue.
	 */
	Promise<BasicIssue> createIssue(JSONObject fieldsJson);

	/**
	 * PUT issue/{idOrKey} with the body as given (its "fields" and/or "update" members).
	 */
	Promise<Void> updateIssue(String idOrKey, JSONObject body);

	/**
	 * POST issue/{idOrKey}/transitions with {"transition": {"id": transitionId}}.
	 */
	Promise<Void> transition(String idOrKey, String transitionId);

	/**
	 * GET issue/{idOrKey}/transitions: the transitions the current user may make now.
	 */
	Promise<Iterable<Transition>> getTransitions(String idOrKey);

	/**
	 * POST issue/{idOrKey}/worklog with the worklog object; each query parameter (adjustEstimate,
	 * newEstimate, reduceBy, ...) is sent when its value is not null.
	 */
	Promise<Void> addWorklog(String idOrKey, JSONObject worklogJson, Map<String, String> queryParams);
}
