// Stand-in for the Jira REST Java client: user calls.
package com.atlassian.jira.rest.client.api;

import com.atlassian.jira.rest.client.api.domain.User;
import com.atlassian.util.concurrent.Promise;

public interface UserRestClient {

	/**
	 * GET user?username=..&expand=groups; an unknown user fails with status 404.
	 */
	Promise<User> getUser(String username);
}
