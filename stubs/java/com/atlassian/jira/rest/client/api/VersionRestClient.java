// Stand-in for the Jira REST Java client: version calls.
package com.atlassian.jira.rest.client.api;

import com.atlassian.jira.rest.client.api.domain.Version;
import com.atlassian.jira.rest.client.api.domain.input.VersionInput;
import com.atlassian.util.concurrent.Promise;

import java.net.URI;

public interface VersionRestClient {

	/** GET the version at its self URI (…/rest/api/2/version/{id}). */
	Promise<Version> getVersion(URI versionUri);

	/** POST version. */
	Promise<Version> createVersion(VersionInput version);

	/**
	 * DELETE the version; the two optional URIs name versions that take over its fix / affected
	 * issues (omitted when null).
	 */
	Promise<Void> removeVersion(URI versionUri, URI moveFixIssuesToVersionUri, URI moveAffectedIssuesToVersionUri);
}
