// Stand-in for the Jira REST Java client: project calls.
package com.atlassian.jira.rest.client.api;

import com.atlassian.jira.rest.client.api.domain.BasicProject;
import com.atlassian.jira.rest.client.api.domain.Project;
import com.atlassian.util.concurrent.Promise;

public interface ProjectRestClient {

	/**
	 * GET project: every project visible to the user.
	 */
	Promise<Iterable<BasicProject>> getAllProjects();

	/**
	 * GET project/{idOrKey}: the full project with lead, versions, components and issue types.
	 */
	Promise<Project> getProject(String key);
}
