// Stand-in for atlassian-httpclient-api: the promise of an HTTP response.
package com.atlassian.httpclient.api;

import com.atlassian.util.concurrent.Promise;

public interface ResponsePromise extends Promise<Response> {
}
