// Stand-in for the Jira REST Java client: one entry of an issue's "issuelinks" field.
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

public class IssueLink {
	private final Long id;
	private final String targetIssueKey;
	private final URI targetIssueUri;
	private final IssueLinkType issueLinkType;

	public IssueLink(Long id, String targetIssueKey, URI targetIssueUri, IssueLinkType issueLinkType) {
		this.id = id;
		this.targetIssueKey = targetIssueKey;
		this.targetIssueUri = targetIssueUri;
		this.issueLinkType = issueLinkType;
	}

	/** the issue-link id (for DELETE issueLink/{id}) */
	public Long getId() {
		return id;
	}

	public String getTargetIssueKey() {
		return targetIssueKey;
	}

	/** …/rest/api/2/issue/{id} of the issue at the other end */
	public URI getTargetIssueUri() {
		return targetIssueUri;
	}

	public IssueLinkType getIssueLinkType() {
		return issueLinkType;
	}
}
