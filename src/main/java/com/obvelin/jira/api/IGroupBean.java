/*
 * Group contract with a name and an adapter lookup by class.
 */
package com.obvelin.jira.api;

public interface IGroupBean {

    String getName();

	public Object getAdapter(Class target);

}
