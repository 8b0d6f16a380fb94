package com.obvelin.jira.api;

/**
 * Checked failure of a Jira call made through the api beans (store, delete, link removal);
 * callers must catch or propagate it. The cause is the underlying client error.
 */
public class ApiException extends Exception {
	private static final long serialVersionUID = 1L;

	public ApiException(Throwable cause) {
		super(cause);
	}
}
