// Stand-in for atlassian-util-concurrent: factory of settled promises.
package com.atlassian.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Builds promises whose outcome is already known: the stand-in runs every call synchronously.
 */
public final class Promises {

	private Promises() {
	}

	public static <V> Promise<V> promise(V value) {
		return new Settled<V>(value, null);
	}

	public static <V> Promise<V> rejected(Throwable failure) {
		if (failure == null) {
			throw new IllegalArgumentException("failure");
		}
		return new Settled<V>(null, failure);
	}

	/**
	 * A promise holding either a value or a failure.
	 */
	public static class Settled<V> implements Promise<V> {
		private final V value;
		private final Throwable failure;

		protected Settled(V value, Throwable failure) {
			this.value = value;
			this.failure = failure;
		}

		@Override
		public V claim() {
			if (failure == null) {
				return value;
			}
			if (failure instanceof RuntimeException) {
				throw (RuntimeException) failure;
			}
			if (failure instanceof Error) {
				throw (Error) failure;
			}
			throw new RuntimeException(failure);
		}

		@Override
		public V get() throws ExecutionException {
			// A real failed future's get wraps every failure in an ExecutionException; here
			// unchecked failures and Errors pass through claim unwrapped.
			if (failure != null && !(failure instanceof RuntimeException) && !(failure instanceof Error)) {
				throw new ExecutionException(failure);
			}
			return claim();
		}

		@Override
		public V get(long timeout, TimeUnit unit) throws ExecutionException {
			return get();
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public boolean isDone() {
			return true;
		}
	}
}
