// Stand-in for the Jira REST Java client: JQL search and filter calls on <server>/rest/api/2.
package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.httpclient.api.HttpClient;
import com.atlassian.jira.rest.client.api.RestClientException;
import com.atlassian.jira.rest.client.api.SearchRestClient;
import com.atlassian.jira.rest.client.api.domain.Filter;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.SearchResult;
import com.atlassian.jira.rest.client.internal.json.FilterJsonParser;
import com.atlassian.jira.rest.client.internal.json.GenericJsonArrayParser;
import com.atlassian.jira.rest.client.internal.json.IssueJsonParser;
import com.atlassian.jira.rest.client.internal.json.JsonObjectParser;
import com.atlassian.util.concurrent.Promise;
import com.atlassian.util.concurrent.Promises;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.UriBuilder;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class AsynchronousSearchRestClient extends AbstractAsynchronousRestClient implements SearchRestClient {
	/** longer queries go as POST search, like the stock client */
	private static final int MAX_JQL_LENGTH_FOR_GET = 500;

	private final URI baseUri;
	private final FilterJsonParser filterParser = new FilterJsonParser();
	private final GenericJsonArrayParser<Filter> filtersParser = GenericJsonArrayParser.create(filterParser);
	/**
	 * Reads only total and the issues array in this stub, unlike the library's search result
	 * parser, which also reads startAt and maxResults from the answer.
	 */
	private final JsonObjectParser<SearchResult> searchResultParser = new JsonObjectParser<SearchResult>() {
		private final IssueJsonParser issueParser = new IssueJsonParser();

		@Override
		public SearchResult parse(JSONObject json) throws JSONException {
			JSONArray issuesJson = json.optJSONArray("issues");
			List<Issue> issues = new ArrayList<Issue>();
			if (issuesJson != null) {
				for (int i = 0; i < issuesJson.length(); i++) {
					issues.add(issueParser.parse(issuesJson.getJSONObject(i)));
				}
			}
			return new SearchResult(json.getInt("total"), issues);
		}
	};

	public AsynchronousSearchRestClient(URI baseUri, HttpClient client) {
		super(client);
		this.baseUri = baseUri;
	}

	@Override
	public Promise<SearchResult> searchJql(String jql, Integer maxResults, Integer startAt, Set<String> fields) {
		String fieldList = fields != null ? join(fields) : null;
		String query = jql != null ? jql : "";
		if (query.length() > MAX_JQL_LENGTH_FOR_GET) {
			try {
				JSONObject body = new JSONObject();
				body.put("jql", query);
				if (maxResults != null) {
					body.put("maxResults", maxResults.intValue());
				}
				if (startAt != null) {
					body.put("startAt", startAt.intValue());
				}
				if (fields != null) {
					body.put("fields", new JSONArray(new ArrayList<String>(fields)));
				}
				return postAndParse(UriBuilder.fromUri(baseUri).path("search").build(), body, searchResultParser);
			} catch (JSONException e) {
				return Promises.rejected(new RestClientException(e));
			}
		}
		StringBuilder uri = new StringBuilder(UriBuilder.fromUri(baseUri).path("search").build().toString());
		uri.append("?jql=").append(encode(query));
		if (maxResults != null) {
			uri.append("&maxResults=").append(maxResults);
		}
		if (startAt != null) {
			uri.append("&startAt=").append(startAt);
		}
		if (fieldList != null) {
			uri.append("&fields=").append(encode(fieldList));
		}
		return getAndParse(URI.create(uri.toString()), searchResultParser);
	}

	@Override
	public Promise<Iterable<Filter>> getFavouriteFilters() {
		return getAndParse(UriBuilder.fromUri(baseUri).path("filter/favourite").build(), filtersParser);
	}

	@Override
	public Promise<Filter> getFilter(long id) {
		return getAndParse(UriBuilder.fromUri(baseUri).path("filter").path(Long.toString(id)).build(), filterParser);
	}

	private static String join(Set<String> values) {
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(v);
		}
		return sb.toString();
	}

	/** query-component encoding with %20 for spaces */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
