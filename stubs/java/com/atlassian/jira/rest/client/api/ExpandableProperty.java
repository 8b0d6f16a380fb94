// Stand-in for the Jira REST Java client: a list-like property returned as {size, items}.
package com.atlassian.jira.rest.client.api;

import java.util.Collections;

public class ExpandableProperty<T> {
	private final int size;
	private final Iterable<T> items;

	public ExpandableProperty(int size, Iterable<T> items) {
		this.size = size;
		this.items = items != null ? items : Collections.<T> emptyList();
	}

	/**
	 * The total size reported by the server; the items may be only a part of it.
	 */
	public int getSize() {
		return size;
	}

	public Iterable<T> getItems() {
		return items;
	}
}
