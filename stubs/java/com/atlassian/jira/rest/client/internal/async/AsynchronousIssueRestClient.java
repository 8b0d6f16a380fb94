// Stand-in for the Jira REST Java client: the issue client over Jira REST v2.
package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.httpclient.api.HttpClient;
import com.atlassian.jira.rest.client.api.IssueRestClient;
import com.atlassian.jira.rest.client.api.domain.BasicIssue;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.Transition;
import com.atlassian.jira.rest.client.internal.json.IssueJsonParser;
import com.atlassian.jira.rest.client.internal.json.JsonObjectParser;
import com.atlassian.util.concurrent.Promise;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * All paths are relative to the REST v2 base given to the constructor, e.g.
 * https://example.atlassian.net/rest/api/2.
 */
public class AsynchronousIssueRestClient extends AbstractAsynchronousRestClient implements IssueRestClient {
	private final URI baseUri;
	private final IssueJsonParser issueParser = new IssueJsonParser();
	private final BasicIssueParser basicIssueParser = new BasicIssueParser();
	private final TransitionsParser transitionsParser = new TransitionsParser();

	public AsynchronousIssueRestClient(URI baseUri, HttpClient client) {
		super(client);
		this.baseUri = baseUri;
	}

	private UriBuilder issueUri(String idOrKey) {
		return UriBuilder.fromUri(baseUri).path("issue").path(idOrKey);
	}

	@Override
	public Promise<Issue> getIssue(String idOrKey) {
		URI uri = issueUri(idOrKey).queryParam("expand", "names,schema").build();
		return getAndParse(uri, issueParser);
	}

	/**
	 * This takes the raw "fields" object and wraps it as {"fields": ...}, where the real client
	 * takes an IssueInput.
	 */
	@Override
	public Promise<BasicIssue> createIssue(JSONObject fieldsJson) {
		URI uri = UriBuilder.fromUri(baseUri).path("issue").build();
		JSONObject body = new JSONObject();
		try {
			body.put("fields", fieldsJson);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return postAndParse(uri, body, basicIssueParser);
	}

	/**
	 * This sends the given JSON body unchanged, where the real client takes an IssueInput.
	 */
	@Override
	public Promise<Void> updateIssue(String idOrKey, JSONObject body) {
		return put(issueUri(idOrKey).build(), body.toString());
	}

	/**
	 * This takes the issue id or key and a transition id, where the real client takes the
	 * transitions URI (or an Issue) and a TransitionInput.
	 */
	@Override
	public Promise<Void> transition(String idOrKey, String transitionId) {
		URI uri = issueUri(idOrKey).path("transitions").build();
		JSONObject body = new JSONObject();
		try {
			body.put("transition", new JSONObject().put("id", transitionId));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return post(uri, body);
	}

	/**
	 * This takes the issue id or key, where the real client takes the transitions URI or an Issue.
	 */
	@Override
	public Promise<Iterable<Transition>> getTransitions(String idOrKey) {
		URI uri = issueUri(idOrKey).path("transitions").build();
		return getAndParse(uri, transitionsParser);
	}

	/**
	 * This takes the issue id or key, a raw JSON body and query parameters, where the real client
	 * takes the worklog URI and a WorklogInput.
	 */
	@Override
	public Promise<Void> addWorklog(String idOrKey, JSONObject worklogJson, Map<String, String> queryParams) {
		UriBuilder builder = issueUri(idOrKey).path("worklog");
		if (queryParams != null) {
			for (Map.Entry<String, String> param : queryParams.entrySet()) {
				if (param.getValue() != null) {
					builder.queryParam(param.getKey(), param.getValue());
				}
			}
		}
		return post(builder.build(), worklogJson);
	}

	/**
	 * The answer of POST issue: {"id": "10001", "key": "ABC-1", "self": "..."}.
	 */
	static class BasicIssueParser implements JsonObjectParser<BasicIssue> {
		public BasicIssue parse(JSONObject json) throws JSONException {
			String self = json.optString("self", null);
			URI selfUri = null;
			if (self != null && self.length() > 0) {
				selfUri = URI.create(self);
			}
			return new BasicIssue(selfUri, json.getString("key"), Long.valueOf(json.getString("id")));
		}
	}

	/**
	 * {"transitions": [{"id": "11", "name": "Start", "to": {"id": "3", ...}}, ...]}; a missing
	 * list gives an empty one.
	 */
	static class TransitionsParser implements JsonObjectParser<Iterable<Transition>> {
		public Iterable<Transition> parse(JSONObject json) throws JSONException {
			List<Transition> result = new ArrayList<Transition>();
			JSONArray array = json.optJSONArray("transitions");
			if (array == null) {
				return result;
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject t = array.getJSONObject(i);
				Long toStatusId = null;
				JSONObject to = t.optJSONObject("to");
				if (to != null && to.has("id")) {
					toStatusId = Long.valueOf(to.getString("id"));
				}
				result.add(new Transition(Integer.parseInt(t.getString("id")), toStatusId));
			}
			return result;
		}
	}
}
