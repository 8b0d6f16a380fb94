/*
 * Component contract exposing only getters: name, id, adapter lookup and percent done.
 */
package com.obvelin.jira.api;

@SuppressWarnings("rawtypes")
public interface IComponentBean {
	String getName();

	Long getId();

	Object getAdapter(Class adapter);

	int getPercentDone();
}
