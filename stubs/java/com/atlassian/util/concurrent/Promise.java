// Stand-in for atlassian-util-concurrent: the Promise type returned by every REST client call.
package com.atlassian.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * The result of a call that has (in this stand-in) already run. claim() gives the value, or
 * rethrows the failure: unchecked exceptions (such as RestClientException) as they are, checked
 * ones wrapped in a RuntimeException.
 */
public interface Promise<V> extends Future<V> {

	V claim();

	/**
	 * Future.get(): unchecked failures are rethrown as they are, checked ones inside an
	 * ExecutionException.
	 */
	V get() throws InterruptedException, ExecutionException;
}
