// Stand-in for the Jira REST Java client: instance metadata calls.
package com.atlassian.jira.rest.client.api;

import com.atlassian.jira.rest.client.api.domain.Field;
import com.atlassian.jira.rest.client.api.domain.IssueType;
import com.atlassian.jira.rest.client.api.domain.IssuelinksType;
import com.atlassian.jira.rest.client.api.domain.Priority;
import com.atlassian.jira.rest.client.api.domain.Resolution;
import com.atlassian.util.concurrent.Promise;

public interface MetadataRestClient {

	/** GET field */
	Promise<Iterable<Field>> getFields();

	/** GET issueLinkType */
	Promise<Iterable<IssuelinksType>> getIssueLinkTypes();

	/** GET issuetype */
	Promise<Iterable<IssueType>> getIssueTypes();

	/** GET priority */
	Promise<Iterable<Priority>> getPriorities();

	/** GET resolution */
	Promise<Iterable<Resolution>> getResolutions();
}
