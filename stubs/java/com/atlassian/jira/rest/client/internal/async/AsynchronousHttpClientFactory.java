// Stand-in for the Jira REST Java client: builds the HTTP client used by the REST clients.
package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.httpclient.api.Request;
import com.atlassian.jira.rest.client.api.AuthenticationHandler;

import java.net.URI;

public class AsynchronousHttpClientFactory {

	/**
	 * The returned client lets the handler configure (sign) every request right before it is
	 * sent. Requests go out through java.net.HttpURLConnection, one connection per call.
	 */
	public DisposableHttpClient createClient(URI serverUri, final AuthenticationHandler authenticationHandler) {
		return new DisposableHttpClient() {
			@Override
			public Request newRequest(URI uri) {
				return new Request(uri, new Request.Interceptor() {
					@Override
					public void beforeSend(Request request) {
						if (authenticationHandler != null) {
							authenticationHandler.configure(request);
						}
					}
				});
			}

			@Override
			public void destroy() {
				// nothing is pooled
			}
		};
	}
}
