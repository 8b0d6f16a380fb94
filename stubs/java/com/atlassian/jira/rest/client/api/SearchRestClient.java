// Stand-in for the Jira REST Java client: JQL search and filters.
package com.atlassian.jira.rest.client.api;

import com.atlassian.jira.rest.client.api.domain.Filter;
import com.atlassian.jira.rest.client.api.domain.SearchResult;
import com.atlassian.util.concurrent.Promise;

import java.util.Set;

public interface SearchRestClient {

	/**
	 * Search issues by JQL (GET search, or POST search for long queries). Null arguments are left
	 * to the server defaults; fields null means all navigable fields.
	 */
	Promise<SearchResult> searchJql(String jql, Integer maxResults, Integer startAt, Set<String> fields);

	/**
	 * GET filter/favourite.
	 */
	Promise<Iterable<Filter>> getFavouriteFilters();

	/**
	 * GET filter/{id}.
	 */
	Promise<Filter> getFilter(long id);
}
