// Stand-in for atlassian-httpclient-api: settled response promises.
package com.atlassian.httpclient.api;

import com.atlassian.util.concurrent.Promises;

public final class ResponsePromises {

	private ResponsePromises() {
	}

	public static ResponsePromise response(Response response) {
		return new Settled(response, null);
	}

	public static ResponsePromise failed(Throwable failure) {
		return new Settled(null, failure);
	}

	static class Settled extends Promises.Settled<Response> implements ResponsePromise {
		Settled(Response value, Throwable failure) {
			super(value, failure);
		}
	}
}
