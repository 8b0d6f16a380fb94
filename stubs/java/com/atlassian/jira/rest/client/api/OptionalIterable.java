// Stand-in for the Jira REST Java client: an iterable that may be absent from the answer
// (then it iterates over nothing).
package com.atlassian.jira.rest.client.api;

import java.util.Collections;
import java.util.Iterator;

public class OptionalIterable<T> implements Iterable<T> {
	private final Iterable<T> iterable;

	public OptionalIterable(Iterable<T> iterable) {
		this.iterable = iterable;
	}

	public static <T> OptionalIterable<T> absent() {
		return new OptionalIterable<T>(null);
	}

	@Override
	public Iterator<T> iterator() {
		return iterable != null ? iterable.iterator() : Collections.<T> emptyIterator();
	}
}
