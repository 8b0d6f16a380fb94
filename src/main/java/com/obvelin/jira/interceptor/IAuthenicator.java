/*
 * Contract for request authenticators: returning true lets the filter continue.
 */
package com.obvelin.jira.interceptor;

import javax.servlet.http.HttpServletRequest;

public interface IAuthenicator {
    boolean authenticate(HttpServletRequest httpRequest);

}
