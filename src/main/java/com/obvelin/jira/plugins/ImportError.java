/*
 * Unchecked exception whose constructors pass any message and cause straight to RuntimeException,
 * so throwing it needs no throws clause.
 */
package com.obvelin.jira.plugins;

/**
 * ImportError
 */
public class ImportError extends RuntimeException{
	
	/**
	 * With no arguments, both getMessage and getCause return null.
	 */
	public ImportError() {
    }

    public ImportError(String message) {
        super(message);
    }

    public ImportError(Throwable cause) {
        super(cause);
    }

    public ImportError(String message, Throwable cause) {
        super(message, cause);
    }

}
