package com.obvelin.jira.ondemand.rest.client.api;

import com.atlassian.util.concurrent.Promise;
import com.obvelin.jira.ondemand.rest.client.api.domain.input.ObvelinMetadataInput;

import java.sql.Timestamp;

public interface ObvelinIssueRestClient {

	/**
	 * The deleteSubtasks flag is always sent as a query parameter, whether it is true or false.
	 */
	Promise<Void> deleteIssue(String issueIdOrKey, boolean deleteSubtasks);

	/**
	 * Update issues metadata with the given metadata
	 * 
	 * @param metadata
	 */
	Promise<Void> updateIssueMetadata(ObvelinMetadataInput metadata);

	Promise<Void> deleteIssueLink(Long id);

	/**
	 * The source issue becomes the inward side of the link and the destination becomes the outward
	 * side.
	 */
	Promise<Void> createIssueLink(Long sourceIssueId, Long destinationIssueId,
			Long issueLinkTypeId);

	Promise<Void> createSubTaskIssueLink(Long parentIssueId, Long childIssueId);

	/**
	 * Resolves to the string held under the property's "value" member.
	 */
	Promise<String> getIssueProperty(String issueIdOrKey, String propertyKey);

	Promise<Void> setIssueProperty(String issueIdOrKey, String propertyKey,
			String value);

	Promise<Iterable<String>> getIssuePropertyKeys(String issueIdOrKey);

	Promise<Void> updateIssueType(String issueIdOrKey, String issueTypeId);

	/**
	 * Get last update time.
	 * 
	 * @param issueIdOrKey
	 *            Issue ID or Issue Key
	 * @return last update time
	 */
	Promise<Timestamp> getIssueUpdated(String issueIdOrKey);
}
