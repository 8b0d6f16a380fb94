// Stand-in for the Jira REST Java client: an unchecked failure of a REST call, with the HTTP
// status (when there was an answer) and Jira's errorMessages / errors.
package com.atlassian.jira.rest.client.api;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class RestClientException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final Optional<Integer> statusCode;
	private final Collection<String> errorMessages;

	public RestClientException(Throwable cause) {
		super(cause);
		this.statusCode = Optional.absent();
		this.errorMessages = Collections.emptyList();
	}

	public RestClientException(String message, Throwable cause) {
		super(message, cause);
		this.statusCode = Optional.absent();
		this.errorMessages = Collections.emptyList();
	}

	public RestClientException(Collection<String> errorMessages, int statusCode) {
		super("HTTP " + statusCode + (errorMessages != null && !errorMessages.isEmpty() ? ": " + errorMessages : ""));
		this.statusCode = Optional.of(statusCode);
		this.errorMessages = errorMessages != null ? new ArrayList<String>(errorMessages) : Collections.<String> emptyList();
	}

	public Optional<Integer> getStatusCode() {
		return statusCode;
	}

	public Collection<String> getErrorMessages() {
		return errorMessages;
	}
}
