/*
 * Wraps Jira REST searches for issue counts, users and groups as asynchronous calls returning
 * Promises. Each public method builds a URI under baseUri and passes it with a parser or response
 * handler to the inherited getAndParse or callAndParse. Parsers extract one or more integers or a
 * user array from the JSON body; handlers read the raw body when results are nested in an outer
 * object or when only emptiness matters. Parser and handler instances are created once per client
 * and reused by every call.
 */
package com.obvelin.jira.ondemand.rest.client.internal.async;

import com.atlassian.httpclient.api.HttpClient;
import com.atlassian.httpclient.api.Response;
import com.atlassian.jira.rest.client.api.domain.User;
import com.atlassian.jira.rest.client.internal.async.AbstractAsynchronousRestClient;
import com.atlassian.jira.rest.client.internal.json.JsonArrayParser;
import com.atlassian.jira.rest.client.internal.json.JsonObjectParser;
import com.atlassian.jira.rest.client.internal.json.UserJsonParser;
import com.atlassian.util.concurrent.Promise;
import com.obvelin.jira.ondemand.rest.client.api.ObvelinSearchRestClient;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ObvelinAsynchronousSearchRestClient extends
		AbstractAsynchronousRestClient implements ObvelinSearchRestClient {
	/**
	 * Yields TRUE when the body is a non-empty JSON array and FALSE when it has no elements;
	 * isAssignable and isViewable rely on this to mean "at least one user matched".
	 */
	static class ArrayIsEmptyHandler implements ResponseHandler<Boolean> {
		@Override
		public Boolean handle(Response response) throws JSONException,
				IOException {
			JSONArray array = new JSONArray(response.getEntity());
			if (array.length() == 0) {
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		}
	}

	/**
	 * Returns an empty list when the response has no "users" object or its "size" is zero or less;
	 * otherwise parses every element of "items".
	 */
	static class GroupUsersHandler implements ResponseHandler<Iterable<User>> {
		private final UserJsonParser userJsonParser = new UserJsonParser();

		@Override
		public Iterable<User> handle(Response response) throws JSONException,
				IOException {
			JSONObject jsonObject = new JSONObject(response.getEntity());
			if (jsonObject.has("users")) {
				JSONObject users = jsonObject.getJSONObject("users");
				int size = users.getInt("size");
				if (size > 0) {
					JSONArray items = users.getJSONArray("items");
					Collection<User> list = new ArrayList<User>(items.length());
					// "size" is the group total; "items" may hold only a page of it
					for (int i = 0; i < items.length(); i++) {
						list.add(userJsonParser.parse(items.getJSONObject(i)));
					}
					return list;
				}
			}
			return Collections.emptyList();
		}
	}

	/**
	 * Returns an empty list when there is no "groups" property or "total" is zero or less; if
	 * "groups" is present but "total" is missing, getInt throws JSONException.
	 */
	static class GroupsHandler implements ResponseHandler<Iterable<String>> {
		private final UserJsonParser userJsonParser = new UserJsonParser();

		@Override
		public Iterable<String> handle(Response response) throws JSONException,
				IOException {
			JSONObject jsonObject = new JSONObject(response.getEntity());
			if (jsonObject.has("groups")) {
				int size = jsonObject.getInt("total");
				if (size > 0) {
					JSONArray items = jsonObject.getJSONArray("groups");
					Collection<String> list = new ArrayList<String>(
							items.length());
					// "total" may exceed the number of groups returned
					for (int i = 0; i < items.length(); i++) {
						String name = items.getJSONObject(i).getString("name");
						list.add(name);
					}
					return list;
				}
			}
			return Collections.emptyList();
		}
	}

	/**
	 * Reads one required integer per key, keeping the order the keys were given in; a missing key
	 * throws JSONException.
	 */
	static class IntegerArrayParser implements JsonObjectParser<Integer[]> {
		private String[] keys;

		IntegerArrayParser(String... keys) {
			this.keys = keys;
		}

		@Override
		public Integer[] parse(JSONObject json) throws JSONException {
			Integer[] res = new Integer[keys.length];
			for (int i = 0; i < keys.length; i++) {
				res[i] = json.getInt(keys[i]);
			}
			return res;
		}
	}

	static class IntegerParser implements JsonObjectParser<Integer> {
		private String key;

		IntegerParser(String key) {
			this.key = key;
		}

		@Override
		public Integer parse(JSONObject json) throws JSONException {
			return json.getInt(key);
		}
	}

	static class UsersJsonParser implements JsonArrayParser<Iterable<User>> {
		private final UserJsonParser userJsonParser = new UserJsonParser();

		@Override
		public Iterable<User> parse(JSONArray json) throws JSONException {
			List<User> res = new ArrayList<User>(json.length());
			for (int i = 0; i < json.length(); i++) {
				res.add(userJsonParser.parse(json.getJSONObject(i)));
			}
			return res;
		}
	}

	private final IntegerParser totalParser = new IntegerParser("total");
	private final IntegerParser issueCountParser = new IntegerParser(
			"issueCount");
	private final IntegerParser unresolvedIssueCountParser = new IntegerParser(
			"issuesUnresolvedCount");
	/**
	 * The resulting array is {issuesFixedCount, issuesAffectedCount}, so a body with 3 fixed and 5
	 * affected yields [3, 5].
	 */
	private final IntegerArrayParser relatedIssueCountsParser = new IntegerArrayParser(
			"issuesFixedCount", "issuesAffectedCount");
	private final UsersJsonParser usersJsonParser = new UsersJsonParser();
	private final ArrayIsEmptyHandler isEmptyHandler = new ArrayIsEmptyHandler();
	private GroupUsersHandler groupUsersHandler = new GroupUsersHandler();

	private GroupsHandler groupsHandler = new GroupsHandler();
	private URI baseUri;

	public ObvelinAsynchronousSearchRestClient(URI baseUri, HttpClient client) {
		super(client);
		this.baseUri = baseUri;
	}

	/**
	 * Count the issues matching the given JQL query
	 * 
	 * @return a Promise of the total number of matching issues
	 */
	@Override
	public Promise<Integer> findCount(String jql) {
		// Only "total" is read from the search response; fields=id limits each returned issue to
		// its id, and validateQuery asks the server to check the JQL.
		final UriBuilder uriBuilder = UriBuilder.fromUri(baseUri)
				.path("search").queryParam("validateQuery", true)
				.queryParam("fields", "id");
		uriBuilder.queryParam("jql", jql);
		return getAndParse(uriBuilder.build(), totalParser);
	}

	@Override
	public Promise<Iterable<User>> getAssignableUsers(String key) {
		// The project key is sent as the "project" query parameter and the response array is
		// parsed into users.
		final URI uri = UriBuilder.fromUri(baseUri)
				.path("user/assignable/search").queryParam("project", key)
				.build();
		return getAndParse(uri, usersJsonParser);
	}

	@Override
	public Promise<Boolean> isAssignable(String username,
			String projectKeys) {
		// projectKeys is passed as one string exactly as given; the result is true when the search
		// returns at least one user.
		final URI uri = UriBuilder.fromUri(baseUri)
				.path("user/assignable/multiProjectSearch")
				.queryParam("username", username)
				.queryParam("projectKeys", projectKeys).build();
		return callAndParse(client().newRequest(uri).get(), isEmptyHandler);
	}

	@Override
	public Promise<Integer> getComponentIssueCount(Long id) {
		// The id is concatenated into the path, and only the "issueCount" property of the response
		// is read.
		final URI uri = UriBuilder.fromUri(baseUri)
				.path("component/" + id + "/relatedIssueCounts")
				.build();
		return getAndParse(uri, issueCountParser);
	}

	@Override
	public Promise<Integer[]> getVersionRelatedIssueCounts(Long versionId) {
		final URI uri = UriBuilder.fromUri(baseUri)
				.path("version/" + versionId + "/relatedIssueCounts")
				.build();
		return getAndParse(uri, relatedIssueCountsParser);
	}

	@Override
	public Promise<Integer> getVersionUnresolvedIssueCount(Long versionId) {
		final URI uri = UriBuilder.fromUri(baseUri)
				.path("version/" + versionId + "/unresolvedIssueCount")
				.build();
		return getAndParse(uri, unresolvedIssueCountParser);
	}

	@Override
	public Promise<Iterable<User>> getAdminUsers() {
		// Delegates to getUsersInGroup with the fixed group name "administrators".
		return getUsersInGroup("administrators");
	}

	@Override
	public Promise<Iterable<User>> getUsersInGroup(String groupname) {
		// expand=users asks for the member list inline, which GroupUsersHandler reads from
		// "users.items".
		final URI uri = UriBuilder.fromUri(baseUri).path("group")
				.queryParam("groupname", groupname)
				.queryParam("expand", "users").build();
		return callAndParse(client().newRequest(uri).get(), groupUsersHandler);
	}

	@Override
	public Promise<Iterable<String>> getGroups() {
		final URI uri = UriBuilder.fromUri(baseUri).path("groups/picker")
				.build();
		return callAndParse(client().newRequest(uri).get(), groupsHandler);
	}

	@Override
	public Promise<Boolean> isViewable(String username, String projectKey) {
		// True when the search returns at least one user for the given username and project.
		final URI uri = UriBuilder.fromUri(baseUri)
				.path("user/viewissue/search").queryParam("username", username)
				.queryParam("projectKey", projectKey).build();
		return callAndParse(client().newRequest(uri).get(), isEmptyHandler);
	}

}
