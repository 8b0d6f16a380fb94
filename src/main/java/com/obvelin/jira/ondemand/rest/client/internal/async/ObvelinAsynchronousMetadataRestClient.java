/*
 * Wraps Jira REST endpoints for metadata (statuses, application properties, issue link types, user
 * preferences, permissions, workflows, transitions, license) as asynchronous calls returning
 * Promises. Each public method builds a URI, then hands it with a parser or response handler to
 * the inherited getAndParse, postAndParse, callAndParse, put or delete helpers. JSON parsers turn
 * a JSON object or array into a domain value, while ResponseHandlers read the raw response body
 * themselves when the payload is wrapped in an outer object or is not JSON to be parsed. The
 * parser and handler instances are created once per client and shared by every call.
 */
package com.obvelin.jira.ondemand.rest.client.internal.async;

import com.atlassian.httpclient.api.HttpClient;
import com.atlassian.httpclient.api.Response;
import com.atlassian.jira.rest.client.api.domain.IssuelinksType;
import com.atlassian.jira.rest.client.api.domain.Status;
import com.atlassian.jira.rest.client.internal.async.AbstractAsynchronousRestClient;
import com.atlassian.jira.rest.client.internal.json.IssuelinksTypeJsonParserV5;
import com.atlassian.jira.rest.client.internal.json.JsonArrayParser;
import com.atlassian.jira.rest.client.internal.json.JsonObjectParser;
import com.atlassian.jira.rest.client.internal.json.StatusJsonParser;
import com.atlassian.util.concurrent.Promise;
import com.obvelin.jira.ondemand.rest.client.api.ObvelinMetadataRestClient;
import com.obvelin.jira.ondemand.rest.client.api.domain.LicenseStatus;
import com.obvelin.jira.ondemand.rest.client.api.domain.Permission;
import com.obvelin.jira.ondemand.rest.client.api.domain.StatusTransition;
import com.obvelin.jira.ondemand.rest.client.api.domain.Workflow;
import com.obvelin.jira.plugins.AppLogger;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ObvelinAsynchronousMetadataRestClient extends AbstractAsynchronousRestClient implements
		ObvelinMetadataRestClient {
	/**
	 * Root of the versioned REST API; most endpoint paths are appended to it, while serverUri is
	 * used for paths that already start with "rest/".
	 */
	private URI baseUri;

	/**
	 * Yields TRUE when the body is a JSON array with at least one element and FALSE when it is
	 * empty; a body that is not an array makes the JSONArray constructor throw JSONException.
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
	 * Returns the response body as a plain string without JSON parsing; if reading the entity
	 * throws, the stack trace is printed and the Promise completes with null.
	 */
	static class BodyHandler implements ResponseHandler<String> {
		@Override
		public String handle(Response response) throws JSONException,
				IOException {
			try {
				return response.getEntity();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Builds a map from an array of objects, taking the property named keyName as key and
	 * valueName as value.
	 */
	static class KeyValueParser implements JsonArrayParser<Map<String, String>> {

		private String keyName;
		private String valueName;

		public KeyValueParser(String keyName, String valueName) {
			this.keyName = keyName;
			this.valueName = valueName;
		}

		@Override
		public Map<String, String> parse(JSONArray arr) throws JSONException {
			int length = arr.length();
			Map<String, String> map = new HashMap<String, String>(length);
			for (int i = 0; i < length; i++) {
				JSONObject o = arr.getJSONObject(i);
				// optString yields an empty string for a missing property, so objects lacking the
				// key all land under the same entry; with duplicate keys the later object
				// overwrites the earlier one.
				String key = o.optString(keyName);
				String value = o.optString(valueName);
				map.put(key, value);
			}
			return map;
		}
	}

	/**
	 * Every field is required: getString and getBoolean throw JSONException when a property is
	 * absent or of the wrong type.
	 */
	static class LicenseJsonParser implements JsonObjectParser<LicenseStatus> {
		@Override
		public LicenseStatus parse(JSONObject json) throws JSONException {
			String licenseType = json.getString("licenseType");
			String organizationName = json.getString("organizationName");
			boolean valid = json.getBoolean("valid");
			boolean evaluation = json.getBoolean("evaluation");
			boolean nearlyExpired = json.getBoolean("nearlyExpired");
			boolean enterprise = json.getBoolean("enterprise");
			return new LicenseStatus(valid, evaluation, nearlyExpired,
					enterprise, licenseType, organizationName);
		}
	}

	/**
	 * Reads the "permissions" object, whose values are per-permission objects keyed by name, and
	 * parses each value into a Permission; the list follows the key iteration order of the
	 * JSONObject.
	 */
	static class PermissionHandler implements
			ResponseHandler<Iterable<Permission>> {
		private final PermissionJsonParser permissionJsonParser = new PermissionJsonParser();

		@Override
		public Iterable<Permission> handle(Response response)
				throws JSONException, IOException {
			JSONObject jsonObject = new JSONObject(response.getEntity());
			JSONObject permissions = jsonObject.getJSONObject("permissions");
			Iterator it = permissions.keys();
			List<Permission> res = new ArrayList<Permission>();
			while (it.hasNext()) {
				res.add(permissionJsonParser.parse(permissions.getJSONObject((String) it
						.next())));
			}
			return res;
		}
	}

	static class PermissionJsonParser implements JsonObjectParser<Permission> {
		@Override
		public Permission parse(JSONObject json) throws JSONException {
			String key = json.getString("key");
			String name = json.getString("name");
			String description = json.getString("description");
			// Only the id is optional; it defaults to 0 when absent, while the other four
			// properties must be present.
			Integer id = json.has("id") ? json.getInt("id") : 0;
			boolean havePermission = json.getBoolean("havePermission");
			return new Permission(id, key, name, description,
					havePermission);
		}
	}

	/**
	 * Parses a top-level array by applying the library StatusJsonParser to each element in order.
	 */
	static class StatusesJsonParser implements JsonArrayParser<Iterable<Status>> {
		private final StatusJsonParser statusJsonParser = new StatusJsonParser();

		@Override
		public Iterable<Status> parse(JSONArray json) throws JSONException {
			int length = json.length();
			List<Status> res = new ArrayList<Status>(length);
			for (int i = 0; i < length; i++) {
				res.add(statusJsonParser.parse(json.getJSONObject(i)));
			}
			return res;
		}
	}

	/**
	 * Extracts one string property, fixed at construction; here it is "value" for a single
	 * application property.
	 */
	static class StringParser implements JsonObjectParser<String> {
		private String key;

		StringParser(String key) {
			this.key = key;
		}

		@Override
		public String parse(JSONObject json) throws JSONException {
			return json.getString(key);
		}
	}

	/**
	 * Flattens the workflow graph into one StatusTransition per source-target pair: a source
	 * "Open" with targets "Start" to "In Progress" and "Close" to "Closed" yields two transitions,
	 * both from "Open".
	 */
	static class TransitionHandler implements
			ResponseHandler<Iterable<StatusTransition>> {
		@Override
		public Iterable<StatusTransition> handle(Response response)
				throws JSONException, IOException {
			JSONObject jsonObject = new JSONObject(response.getEntity());
			JSONArray array = jsonObject.getJSONArray("sources");
			List<StatusTransition> res = new ArrayList<StatusTransition>();
			// each source: fromStatus.name, targets [transitionName, toStatus.name]
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				String from = o.getJSONObject("fromStatus").getString("name");
				JSONArray targets = o.getJSONArray("targets");
				for (int j = 0; j < targets.length(); j++) {
					JSONObject t = targets.getJSONObject(j);
					String transitionName = t.getString("transitionName");
					String to = t.getJSONObject("toStatus").getString("name");
					res.add(new StatusTransition(transitionName, from, to));
				}
			}
			return res;
		}
	}

	static class WorkflowJsonParser implements JsonObjectParser<Workflow> {
		@Override
		public Workflow parse(JSONObject json) throws JSONException {
			String name = json.getString("name");
			String description = json.getString("description");
			boolean isDefault = json.getBoolean("default");
			return new Workflow(name, description, isDefault);
		}
	}

	/**
	 * Used for the project workflow scheme response, where the workflows sit in a "mappings" array
	 * inside an outer object.
	 */
	static class WorkflowsHandler implements
			ResponseHandler<Iterable<Workflow>> {
		private final WorkflowJsonParser parser = new WorkflowJsonParser();

		@Override
		public Iterable<Workflow> handle(Response response)
				throws JSONException, IOException {
			JSONObject jsonObject = new JSONObject(response.getEntity());
			JSONArray array = jsonObject.getJSONArray("mappings");
			List<Workflow> res = new ArrayList<Workflow>();
			for (int i = 0; i < array.length(); i++) {
				res.add(parser.parse(array.getJSONObject(i)));
			}
			return res;
		}
	}

	/**
	 * Used where the response body is itself the array of workflows, unlike WorkflowsHandler.
	 */
	static class WorkflowsJsonParser implements
			JsonArrayParser<Iterable<Workflow>> {
		private final WorkflowJsonParser parser = new WorkflowJsonParser();

		@Override
		public Iterable<Workflow> parse(JSONArray json) throws JSONException {
			List<Workflow> res = new ArrayList<Workflow>(json.length());
			for (int i = 0; i < json.length(); i++) {
				res.add(parser.parse(json.getJSONObject(i)));
			}
			return res;
		}
	}

	private final StatusesJsonParser statusesJsonParser = new StatusesJsonParser();
	private final StringParser stringValueParser = new StringParser("value");
	private final KeyValueParser keyValueParser = new KeyValueParser("key",
			"value");
	private final ArrayIsEmptyHandler isEmptyHandler = new ArrayIsEmptyHandler();
	private final IssuelinksTypeJsonParserV5 issuelinksTypeJsonParserV5 = new IssuelinksTypeJsonParserV5();
	private final BodyHandler bodyHandler = new BodyHandler();
	private final PermissionHandler permissionsHandler = new PermissionHandler();
	private final WorkflowsJsonParser workflowsParser = new WorkflowsJsonParser();
	private final WorkflowsHandler workflowsHandler = new WorkflowsHandler();
	private final TransitionHandler transitionHandler = new TransitionHandler();
	private final LicenseJsonParser licenseJsonParser = new LicenseJsonParser();

	private final URI serverUri;

	/**
	 * serverUri is the site root for the rest/projectconfig and rest/atlassian-connect paths;
	 * baseUri is the API root for the rest.
	 */
	public ObvelinAsynchronousMetadataRestClient(URI serverUri, URI baseUri,
			HttpClient client) {
		super(client);
		this.baseUri = baseUri;
		this.serverUri = serverUri;
	}

	/**
	 * Retrieve a list of the valid statuses of a jira instance
	 * 
	 * @return a Promise of a List{@link Status} objects describing the valid
	 *         statuses
	 */
	public Promise<Iterable<Status>> getStatuses() {
		final URI uri = UriBuilder.fromUri(baseUri).path("status").build();
		return getAndParse(uri, statusesJsonParser);
	}

	/**
	 * Retrieve a specific application property.
	 * 
	 * @param key
	 *            The key of the property to retrieve info for
	 * @return a Promise of the property value
	 */
	public Promise<String> getApplicationProperty(String key) {
		// The key goes in the query string; the parser then reads the "value" property of the
		// returned object.
		final URI uri = UriBuilder.fromUri(baseUri)
				.path("application-properties").queryParam("key", key).build();
		return getAndParse(uri, stringValueParser);
	}

	/**
	 * Retrieve all application properties, filtered by key
	 * 
	 * @param keyFilter
	 *            the filter applied to the property keys
	 * @return a Promise of a map of property keys to property values
	 */
	public Promise<Map<String, String>> getApplicationProperties(String keyFilter) {
		final URI uri = UriBuilder.fromUri(baseUri)
				.path("application-properties").queryParam("keyFilter", keyFilter)
				.build();
		return getAndParse(uri, keyValueParser);
	}

	@Override
	public Promise<IssuelinksType> createIssueLinkType(String name,
			String outward, String inward) {
		// The body carries the three properties expected by the issueLinkType endpoint; the
		// created type is parsed with the library's version 5 parser.
		JSONObject postEntity = new JSONObject();
		try {
			postEntity.put("name", name);
			postEntity.put("inward", inward);
			postEntity.put("outward", outward);
			URI uri = UriBuilder.fromUri(baseUri).path("issueLinkType").build();
			return postAndParse(uri, postEntity, issuelinksTypeJsonParserV5);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when building the JSON body throws, so callers receive null instead of a
		// Promise in that case.
		return null;
	}

	@Override
	public Promise<Void> deleteIssueLinkType(Long id) {
		// The id is concatenated into the path, so a null id produces the segment
		// "issueLinkType/null".
		UriBuilder uriBuilder = UriBuilder.fromUri(baseUri).path(
				"issueLinkType/" + id);
		return delete(uriBuilder.build());
	}

	@Override
	public Promise<String> getUserPreference(String key) {
		URI uri = UriBuilder.fromUri(baseUri).path("mypreferences")
				.queryParam("key", key).build();
		// Uses BodyHandler, so the preference value is returned as the raw response text rather
		// than parsed JSON.
		return callAndParse(client().newRequest(uri).get(), bodyHandler);
	}

	@Override
	public Promise<Void> setUserPreference(String key, String value) {
		URI uri = UriBuilder.fromUri(baseUri).path("mypreferences")
				.queryParam("key", key).build();
		// The key travels in the query string and the value is passed to put as the request
		// entity.
		return put(uri, value);
	}

	@Override
	public Promise<Void> deleteUserPreference(String key) {
		URI uri = UriBuilder.fromUri(baseUri).path("mypreferences")
				.queryParam("key", key).build();
		return delete(uri);
	}

	/**
	 * Blocks on promise.get() until the permissions arrive. The request carries no user, so the
	 * answer reflects the permissions of the account the HttpClient calls as; any failure is
	 * logged and reported as false.
	 */
	public boolean isAdmin(String username) {
		UriBuilder uri = UriBuilder.fromUri(baseUri).path("mypermissions");
		Promise<Iterable<Permission>> promise = callAndParse(client()
				.newRequest(uri.build()).get(), permissionsHandler);
		try {
			for (Permission p : promise.get()) {
				if ("ADMINISTER".equals(p.getKey()) && p.isHavePermission()) {
					return true;
				}
			}
		} catch (Exception e) {
			AppLogger.log(e);
		}
		return false;
	}

	@Override
	public Promise<Iterable<Permission>> getCurrentUserPermission(
			String projectKey) {
		UriBuilder uri = UriBuilder.fromUri(baseUri).path("mypermissions");
		// Without a project key the parameter is omitted and the permissions are not scoped to a
		// project.
		if (projectKey != null) {
			uri.queryParam("projectKey", projectKey);
		}
		return callAndParse(client().newRequest(uri.build()).get(),
				permissionsHandler);
	}

	@Override
	public Promise<Iterable<Workflow>> getWorkflows() {
		URI uri = UriBuilder.fromUri(baseUri).path("workflow").build();
		return getAndParse(uri, workflowsParser);
	}

	@Override
	public Promise<Iterable<Workflow>> getProjectWorkflows(String projectKey) {
		// The project key is concatenated into the path, and original=false is sent as a query
		// parameter.
		URI uri = UriBuilder.fromUri(serverUri)
				.path("rest/projectconfig/1/workflowscheme/" + projectKey)
				.queryParam("original", false).build();
		return callAndParse(client().newRequest(uri).get(), workflowsHandler);
	}

	@Override
	public Promise<LicenseStatus> getLicenseStatus() {
		URI uri = UriBuilder.fromUri(serverUri)
				.path("rest/atlassian-connect/latest/license").build();
		return getAndParse(uri, licenseJsonParser);
	}

	@Override
	public Promise<Iterable<StatusTransition>> getWorkflowTransitions(
			String workflowName) {
		URI uri = UriBuilder.fromUri(serverUri)
				.path("rest/projectconfig/1/workflow")
				.queryParam("workflowName", workflowName).build();
		return callAndParse(client().newRequest(uri).get(), transitionHandler);
	}

}
