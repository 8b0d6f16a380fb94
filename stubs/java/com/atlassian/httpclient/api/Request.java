// Stand-in for atlassian-httpclient-api: a mutable HTTP request, sent through
// java.net.HttpURLConnection when get(), post(), put() or delete() is called.
package com.atlassian.httpclient.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Request {

	public enum Method {
		GET, POST, PUT, DELETE, HEAD, OPTIONS
	}

	/**
	 * Called just before the request goes out (method and URI already set); the client uses it to
	 * let an authentication handler sign the request.
	 */
	public interface Interceptor {
		void beforeSend(Request request);
	}

	private static final int CONNECT_TIMEOUT_MILLIS = 20000;
	private static final int READ_TIMEOUT_MILLIS = 60000;

	private URI uri;
	private Method method = Method.GET;
	private String entity;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final Interceptor interceptor;

	public Request(URI uri, Interceptor interceptor) {
		this.uri = uri;
		this.interceptor = interceptor;
	}

	public URI getUri() {
		return uri;
	}

	public Request setUri(URI uri) {
		this.uri = uri;
		return this;
	}

	public Method getMethod() {
		return method;
	}

	public Request setHeader(String name, String value) {
		headers.put(name, value);
		return this;
	}

	public Request setAccept(String accept) {
		return setHeader("Accept", accept);
	}

	public Request setContentType(String contentType) {
		return setHeader("Content-Type", contentType);
	}

	public Request setEntity(String entity) {
		this.entity = entity;
		return this;
	}

	public ResponsePromise get() {
		return execute(Method.GET);
	}

	public ResponsePromise post() {
		return execute(Method.POST);
	}

	public ResponsePromise put() {
		return execute(Method.PUT);
	}

	public ResponsePromise delete() {
		return execute(Method.DELETE);
	}

	/**
	 * Sends the request now; a connection failure gives a failed promise (claim() rethrows it).
	 */
	public ResponsePromise execute(Method method) {
		this.method = method;
		// This stub sends the request right here on the calling thread and returns an already
		// settled promise, unlike the library, whose call returns at once and whose promise
		// completes later, asynchronously.
		try {
			if (interceptor != null) {
				interceptor.beforeSend(this);
			}
			return ResponsePromises.response(send());
		} catch (Exception e) {
			return ResponsePromises.failed(e);
		}
	}

	private Response send() throws IOException {
		HttpURLConnection con = (HttpURLConnection) uri.toURL().openConnection();
		try {
			con.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			con.setReadTimeout(READ_TIMEOUT_MILLIS);
			con.setInstanceFollowRedirects(true);
			con.setUseCaches(false);
			con.setRequestMethod(method.name());
			for (Map.Entry<String, String> h : headers.entrySet()) {
				con.setRequestProperty(h.getKey(), h.getValue());
			}
			// POST and PUT always send a body (possibly empty, with a length of 0)
			if (method == Method.POST || method == Method.PUT) {
				byte[] body = entity != null ? entity.getBytes(StandardCharsets.UTF_8) : new byte[0];
				con.setDoOutput(true);
				con.setFixedLengthStreamingMode(body.length);
				OutputStream out = con.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int status = con.getResponseCode();
			String statusText = con.getResponseMessage();
			InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
			String text = in != null ? readAll(in) : "";
			return new Response(status, statusText, text);
		} finally {
			con.disconnect();
		}
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			return new String(buf.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
