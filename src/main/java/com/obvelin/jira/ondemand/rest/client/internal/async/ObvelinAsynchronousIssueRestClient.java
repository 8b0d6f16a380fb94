/*
 * Adds issue operations that the standard client lacks: deleting issues and links, creating links
 * and subtask parents, writing metadata, changing the issue type, reading and writing issue
 * properties, and reading the last update time. Each method builds a URI under the /rest/api/2
 * base URI, sends the request through the inherited AbstractAsynchronousRestClient helpers and
 * returns their Promise. Request bodies are either built inline as JSONObjects or produced by the
 * metadata generator. Responses are read by the parser and handler objects held in fields; they
 * keep no per-call state, so one instance serves all calls.
 */
package com.obvelin.jira.ondemand.rest.client.internal.async;

import com.atlassian.httpclient.api.HttpClient;
import com.atlassian.httpclient.api.Response;
import com.atlassian.jira.rest.client.internal.async.AbstractAsynchronousRestClient;
import com.atlassian.jira.rest.client.internal.json.JsonObjectParser;
import com.atlassian.jira.rest.client.internal.json.JsonParseUtil;
import com.atlassian.util.concurrent.Promise;
import com.obvelin.jira.ondemand.rest.RestUtil;
import com.obvelin.jira.ondemand.rest.client.api.ObvelinIssueRestClient;
import com.obvelin.jira.ondemand.rest.client.api.domain.input.ObvelinMetadataInput;
import com.obvelin.jira.ondemand.rest.client.internal.json.gen.ObvelinMetadataInputJsonGenerator;
import com.obvelin.jira.util.TraceLogUtil;

import java.io.IOException;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.ws.rs.core.UriBuilder;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Supplements Jira Rest API with some methods.
 */
public class ObvelinAsynchronousIssueRestClient extends AbstractAsynchronousRestClient
		implements ObvelinIssueRestClient {
	/**
	 * Base of every request URI built here, set once by the constructor.
	 */
	private URI baseUri;
	/**
	 * Reads the "value" member of an issue property response for getIssueProperty.
	 */
	private final StringParser stringValueParser = new StringParser("value");
	private final PropertyKeyHandler propertyKeyHandler = new PropertyKeyHandler();
	private final ObvelinMetadataInputJsonGenerator metadataInputJsonGenerator = new ObvelinMetadataInputJsonGenerator();
	/**
	 * Pulls fields.updated out of an issue response for getIssueUpdated.
	 */
	private final TimestampParser updatedTimeParser = new TimestampParser("updated");

	public ObvelinAsynchronousIssueRestClient(URI baseUri, HttpClient client) {
		super(client);
		this.baseUri = baseUri;
	}
	
	@Override
	public Promise<Timestamp> getIssueUpdated(String issueIdOrKey) {
		// Only the "updated" field is requested
		UriBuilder uriBuilder = UriBuilder.fromUri(this.baseUri);
		// Gives issue/{id}?fields=updated, so the server returns only that field rather than the
		// whole issue.
		uriBuilder.path("issue").path(issueIdOrKey).queryParam("fields",
				new Object[] { "updated" });
		// The parser returns null rather than failing when the field cannot be read, so the
		// Promise can complete with null.
		return getAndParse(uriBuilder.build(), this.updatedTimeParser);
	}

	@Override
	public Promise<Void> deleteIssue(String issueIdOrKey,
			boolean deleteSubtasks) {
		UriBuilder uriBuilder = UriBuilder.fromUri(this.baseUri).path(
				"issue/" + issueIdOrKey);
		// Boolean.valueOf makes the query read deleteSubtasks=true or deleteSubtasks=false.
		uriBuilder.queryParam("deleteSubtasks", new Object[] { Boolean
				.valueOf(deleteSubtasks) });
		return delete(uriBuilder.build());
	}

	@Override
	public Promise<Void> deleteIssueLink(Long id) {
		UriBuilder uriBuilder = UriBuilder.fromUri(this.baseUri).path(
				"issueLink/" + id);
		return delete(uriBuilder.build());
	}

	@Override
	public Promise<Void> updateIssueMetadata(ObvelinMetadataInput metadata) {
		// The issue key comes from the input; its map or JSON payload is written as the PUT body
		// by the metadata generator.
		UriBuilder uriBuilder = UriBuilder.fromUri(this.baseUri).path(
				"issue/" + metadata.getIssueKey());
		return put(uriBuilder.build(), metadata, this.metadataInputJsonGenerator);
	}

	@Override
	public Promise<Void> createIssueLink(Long sourceIssueId,
			Long destinationIssueId, Long issueLinkTypeId) {
		UriBuilder uriBuilder = UriBuilder.fromUri(this.baseUri).path(
				"issueLink");
		// The source issue goes in as inwardIssue and the destination as outwardIssue, each
		// wrapped as {"id": n}, with the link type given by ID.
		JSONObject o = new JSONObject();
		try {
			JSONObject type = new JSONObject().put("id", issueLinkTypeId);
			JSONObject inwardIssue = new JSONObject().put("id", sourceIssueId);
			JSONObject outwardIssue = new JSONObject()
					.put("id", destinationIssueId);

			o.put("type", type).put("inwardIssue", inwardIssue)
					.put("outwardIssue", outwardIssue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return post(uriBuilder.build(),o);
	}

	@Override
	public Promise<Void> createSubTaskIssueLink(Long parentIssueId,
			Long childIssueId) {
		// The parent is set by updating the child issue itself, so the URI names the child.
		UriBuilder uriBuilder = UriBuilder.fromUri(this.baseUri).path(
				"issue/" + childIssueId);
		JSONObject o = new JSONObject();
		try {
			// The parent ID is sent as a string, e.g. 10500 becomes
			// {"fields":{"parent":{"id":"10500"}}}; parentIssueId must not be null, or toString
			// throws.
			JSONObject idField = new JSONObject().put("id", parentIssueId.toString());
			JSONObject fields = new JSONObject().put("parent", idField);
			o.put("fields", fields);
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
		return put(uriBuilder.build(), o.toString());
	}

	@Override
	public Promise<String> getIssueProperty(String issueIdOrKey,
			String propertyKey) {
		URI uri = UriBuilder.fromUri(this.baseUri).path(
				"issue/" + issueIdOrKey + "/properties/" + propertyKey).build();
		return getAndParse(uri, this.stringValueParser);
	}

	@Override
	public Promise<Iterable<String>> getIssuePropertyKeys(String issueIdOrKey) {
		URI uri = UriBuilder.fromUri(this.baseUri)
				.path("issue/" + issueIdOrKey + "/properties").build();
		// A raw response handler is used here because the reply holds a list of keys rather than
		// one object for a JsonObjectParser.
		return callAndParse(client().newRequest(uri).get(),
				this.propertyKeyHandler);
	}

	@Override
	public Promise<Void> setIssueProperty(String issueIdOrKey,
			String propertyKey, String propertyValue) {
		// The value is sent as a quoted JSON string
		URI uri = UriBuilder.fromUri(this.baseUri)
				.path("issue/" + issueIdOrKey + "/properties/" + propertyKey).build();
		// JSONObject.quote wraps and escapes the value, so abc is sent as "abc" and a value
		// containing a double quote gets it backslash-escaped.
		return put(uri, JSONObject.quote(propertyValue));
	}

	@Override
	public Promise<Void> updateIssueType(String issueIdOrKey,
			String issueTypeId) {
		// Body: { "fields": { "issuetype": { "id": issueTypeId } } }
		URI uri = UriBuilder.fromUri(this.baseUri).path("issue/" + issueIdOrKey).build();
		JSONObject body = new JSONObject();
		try {
			JSONObject issueType = new JSONObject().put("id", issueTypeId);
			JSONObject fields = new JSONObject().put("issuetype",issueType);
			body.put("fields", fields);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return put(uri, body.toString());
	}

	/**
	 * json.getString throws JSONException when the key is absent, so a missing property value
	 * fails the Promise.
	 */
	static class StringParser implements JsonObjectParser<String> {
		private String key;

		StringParser(String key) {
			this.key = key;
		}

		public String parse(JSONObject json) throws JSONException {
			return json.getString(this.key);
		}
	}

	static class PropertyKeyHandler
			implements
				AbstractAsynchronousRestClient.ResponseHandler<Iterable<String>> {
		/**
		 * Expects a body like {"keys":[{"key":"a"},{"key":"b"}]} and returns ["a","b"] in array
		 * order; an empty keys array gives an empty list.
		 */
		public Iterable<String> handle(Response response)
				throws JSONException, IOException {
			JSONObject jsonObject = new JSONObject(response.getEntity());
			JSONArray array = jsonObject.getJSONArray("keys");
			ArrayList<String> res = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				res.add(o.getString("key"));
			}
			return res;
		}
	}
	
	/**
	 * Public so other code can reuse it for any date-time member of an issue's fields object.
	 */
	public static class TimestampParser implements JsonObjectParser<Timestamp> {
		private String key;
		
		public TimestampParser(String key) {
			this.key = key;
		}
		
		public Timestamp parse(JSONObject json) throws JSONException {
			try {
				JSONObject o = json.optJSONObject("fields");
				// A response without a fields object yields null instead of an error.
				if (o == null) 
					return null;
				String value = o.optString(this.key);
				if (value == null) 
					return null;
				// The text is parsed as a Jira date-time by JsonParseUtil, then converted to a SQL
				// Timestamp by RestUtil.
				return RestUtil.convertToTimestamp(JsonParseUtil.parseDateTime(value));
			} catch (Exception e) {
				e.printStackTrace();
				TraceLogUtil.logException("ObvelinAsynchronousIssueRestClient.TimeFieldParser", e);
			}
			return null;
		}
	}
	
}
