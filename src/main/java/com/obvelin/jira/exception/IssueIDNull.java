/*
 * Unchecked exception for a missing issue. The single-String constructor wraps the id into an
 * "Issue (id) is not found." message, and the others pass the message or cause straight to
 * RuntimeException.
 */
package com.obvelin.jira.exception;

public class IssueIDNull extends RuntimeException {

    private static final long serialVersionUID = -5603817079117505535L;

    public IssueIDNull() {
        super();
    }

    public IssueIDNull(String issueId) {
        super("Issue (" + issueId + ") is not found.");
    }

    public IssueIDNull(Throwable cause) {
        super(cause);
    }

    public IssueIDNull(String message, Throwable cause) {
        super(message, cause);
    }

}
