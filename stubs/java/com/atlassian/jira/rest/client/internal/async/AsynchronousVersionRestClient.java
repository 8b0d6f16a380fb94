// Stand-in for the Jira REST Java client: version calls on <server>/rest/api/2.
package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.httpclient.api.HttpClient;
import com.atlassian.jira.rest.client.api.VersionRestClient;
import com.atlassian.jira.rest.client.api.domain.Version;
import com.atlassian.jira.rest.client.api.domain.input.VersionInput;
import com.atlassian.jira.rest.client.internal.json.VersionJsonParser;
import com.atlassian.jira.rest.client.internal.json.gen.VersionInputJsonGenerator;
import com.atlassian.util.concurrent.Promise;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

/**
 * Only get, create and remove exist in this stub; the library's version client can also update and
 * move a version and count its related issues.
 */
public class AsynchronousVersionRestClient extends AbstractAsynchronousRestClient implements VersionRestClient {
	private final URI baseUri;
	private final VersionJsonParser versionParser = new VersionJsonParser();
	private final VersionInputJsonGenerator versionInputGenerator = new VersionInputJsonGenerator();

	public AsynchronousVersionRestClient(URI baseUri, HttpClient client) {
		super(client);
		this.baseUri = baseUri;
	}

	@Override
	public Promise<Version> getVersion(URI versionUri) {
		return getAndParse(versionUri, versionParser);
	}

	@Override
	public Promise<Version> createVersion(VersionInput version) {
		return postAndParse(UriBuilder.fromUri(baseUri).path("version").build(), version, versionInputGenerator,
				versionParser);
	}

	@Override
	public Promise<Void> removeVersion(URI versionUri, URI moveFixIssuesToVersionUri,
			URI moveAffectedIssuesToVersionUri) {
		UriBuilder uri = UriBuilder.fromUri(versionUri);
		if (moveFixIssuesToVersionUri != null) {
			uri.queryParam("moveFixIssuesTo", moveFixIssuesToVersionUri);
		}
		if (moveAffectedIssuesToVersionUri != null) {
			uri.queryParam("moveAffectedIssuesTo", moveAffectedIssuesToVersionUri);
		}
		return delete(uri.build());
	}
}
