/*
 * Unchecked exception for a missing issue. The String and Long constructors both put the id into
 * the same "Issue (id) is not found." text, and the other constructors forward the message and
 * cause unchanged.
 */
package com.obvelin.jira.exception;

public class IssueNotFoundException extends RuntimeException {

    private static final long serialVersionUID = -5603817079117505535L;

    public IssueNotFoundException() {
        super();
    }

    public IssueNotFoundException(String issueId) {
        super("Issue (" + issueId + ") is not found.");
    }

    /**
     * A null Long prints as "null" through string concatenation, so the message still forms.
     */
    public IssueNotFoundException(Long issueId) {
        super("Issue (" + issueId + ") is not found.");
    }

    public IssueNotFoundException(Throwable cause) {
        super(cause);
    }

    public IssueNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

}
