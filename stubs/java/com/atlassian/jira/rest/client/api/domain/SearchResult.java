// Stand-in for the Jira REST Java client: one page of a JQL search.
package com.atlassian.jira.rest.client.api.domain;

public class SearchResult {
	private final int total;
	private final Iterable<Issue> issues;

	public SearchResult(int total, Iterable<Issue> issues) {
		this.total = total;
		this.issues = issues;
	}

	/** number of issues matching the query (all pages) */
	public int getTotal() {
		return total;
	}

	public Iterable<Issue> getIssues() {
		return issues;
	}
}
