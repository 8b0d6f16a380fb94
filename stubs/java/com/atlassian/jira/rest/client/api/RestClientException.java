// Stand-in for the Jira REST Java client: an unchecked failure of a REST call, with the HTTP
// status (when there was an answer); Jira's errorMessages / errors go into the message.
package com.atlassian.jira.rest.client.api;

import com.google.common.base.Optional;

import java.util.Collection;

public class RestClientException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final Optional<Integer> statusCode;

	public RestClientException(Throwable cause) {
		super(cause);
		this.statusCode = Optional.absent();
	}

	public RestClientException(String message, Throwable cause) {
		super(message, cause);
		this.statusCode = Optional.absent();
	}

	public RestClientException(Collection<String> errorMessages, int statusCode) {
		super("HTTP " + statusCode + (errorMessages != null && !errorMessages.isEmpty() ? ": " + errorMessages : ""));
		this.statusCode = Optional.of(statusCode);
	}

	public Optional<Integer> getStatusCode() {
		return statusCode;
	}
}
