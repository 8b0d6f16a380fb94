// Stand-in for the Jira REST Java client: the base of every REST client, with the helpers that
// send JSON, check the status and parse the answer with jettison.
package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.httpclient.api.HttpClient;
import com.atlassian.httpclient.api.Request;
import com.atlassian.httpclient.api.Response;
import com.atlassian.httpclient.api.ResponsePromise;
import com.atlassian.jira.rest.client.api.RestClientException;
import com.atlassian.jira.rest.client.internal.json.JsonArrayParser;
import com.atlassian.jira.rest.client.internal.json.JsonObjectParser;
import com.atlassian.jira.rest.client.internal.json.JsonParseUtil;
import com.atlassian.jira.rest.client.internal.json.JsonParser;
import com.atlassian.jira.rest.client.internal.json.gen.JsonGenerator;
import com.atlassian.util.concurrent.Promise;
import com.atlassian.util.concurrent.Promises;

import java.io.IOException;
import java.net.URI;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public abstract class AbstractAsynchronousRestClient {

	private static final String JSON = "application/json";

	private final HttpClient client;

	protected AbstractAsynchronousRestClient(HttpClient client) {
		this.client = client;
	}

	protected HttpClient client() {
		return client;
	}

	/**
	 * Turns a successful (200/201) response into a value.
	 */
	protected interface ResponseHandler<T> {
		T handle(Response response) throws JSONException, IOException;
	}

	/**
	 * GET with Accept: application/json; the body is parsed as a JSON object for a
	 * JsonObjectParser and as a JSON array for a JsonArrayParser.
	 */
	protected final <T> Promise<T> getAndParse(URI uri, JsonParser<?, T> parser) {
		return callAndParse(newJsonRequest(uri).get(), parser);
	}

	protected final <T> Promise<T> postAndParse(URI uri, JSONObject entity, JsonObjectParser<T> parser) {
		return callAndParse(newJsonRequest(uri, entity.toString()).post(), parser);
	}

	protected final <I, T> Promise<T> postAndParse(URI uri, I entity, JsonGenerator<I> generator,
			JsonObjectParser<T> parser) {
		try {
			return postAndParse(uri, generator.generate(entity), parser);
		} catch (JSONException e) {
			return Promises.rejected(new RestClientException(e));
		}
	}

	protected final <T> Promise<Void> post(URI uri, T entity, JsonGenerator<T> generator) {
		try {
			return post(uri, generator.generate(entity));
		} catch (JSONException e) {
			return Promises.rejected(new RestClientException(e));
		}
	}

	/** POST with an empty body */
	protected final Promise<Void> post(URI uri) {
		return post(uri, "");
	}

	protected final Promise<Void> post(URI uri, JSONObject entity) {
		return post(uri, entity.toString());
	}

	protected final Promise<Void> post(URI uri, String body) {
		return call(newJsonRequest(uri, body).post());
	}

	protected final <T> Promise<Void> put(URI uri, T entity, JsonGenerator<T> generator) {
		try {
			return put(uri, generator.generate(entity).toString());
		} catch (JSONException e) {
			return Promises.rejected(new RestClientException(e));
		}
	}

	/** PUT of a raw body, sent as Content-Type: application/json */
	protected final Promise<Void> put(URI uri, String body) {
		return call(newJsonRequest(uri, body).put());
	}

	protected final Promise<Void> delete(URI uri) {
		return call(newJsonRequest(uri).delete());
	}

	/**
	 * 200/201/204 give null; any other status a RestClientException with the status and Jira's
	 * error messages.
	 */
	protected final Promise<Void> call(ResponsePromise responsePromise) {
		try {
			Response response = responsePromise.claim();
			int status = response.getStatusCode();
			if (status == 200 || status == 201 || status == 204) {
				return Promises.promise(null);
			}
			return Promises.rejected(failure(response));
		} catch (RestClientException e) {
			return Promises.rejected(e);
		} catch (RuntimeException e) {
			return Promises.rejected(new RestClientException(e));
		}
	}

	/**
	 * 200/201 go to the handler; any other status gives a RestClientException with the status and
	 * Jira's error messages; a failing handler gives a RestClientException around its exception.
	 */
	protected final <T> Promise<T> callAndParse(ResponsePromise responsePromise, ResponseHandler<T> handler) {
		try {
			Response response = responsePromise.claim();
			int status = response.getStatusCode();
			if (status != 200 && status != 201) {
				return Promises.rejected(failure(response));
			}
			return Promises.promise(handler.handle(response));
		} catch (RestClientException e) {
			return Promises.rejected(e);
		} catch (Exception e) {
			return Promises.rejected(new RestClientException(e));
		}
	}

	protected final <T> Promise<T> callAndParse(ResponsePromise responsePromise, final JsonParser<?, T> parser) {
		return callAndParse(responsePromise, new ResponseHandler<T>() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public T handle(Response response) throws JSONException {
				String body = response.getEntity();
				if (parser instanceof JsonObjectParser) {
					return ((JsonObjectParser<T>) parser).parse(new JSONObject(body));
				}
				if (parser instanceof JsonArrayParser) {
					return ((JsonArrayParser<T>) parser).parse(new JSONArray(body));
				}
				// a plain JsonParser: decide by the body
				Object json = body.trim().startsWith("[") ? new JSONArray(body) : new JSONObject(body);
				return (T) ((JsonParser) parser).parse(json);
			}
		});
	}

	private Request newJsonRequest(URI uri) {
		Request request = client.newRequest(uri);
		request.setAccept(JSON);
		return request;
	}

	private Request newJsonRequest(URI uri, String body) {
		Request request = newJsonRequest(uri);
		request.setEntity(body != null ? body : "");
		request.setContentType(JSON);
		return request;
	}

	private static RestClientException failure(Response response) {
		return new RestClientException(JsonParseUtil.extractErrors(response.getEntity()), response.getStatusCode());
	}
}
