package com.obvelin.jira.plugins.service;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 * REST resource at /rest/gantt-plugin/1.0/update (PluginConstants.PRO_KEEP_ALIVE_URL). procKeepAlive
 * only answers: JiraServletFilter verifies the page's JWT but still lets it through when expired,
 * so a page open longer than its JWT lives keeps its connection.
 */
@Path("/gantt-plugin/1.0/update")
public class UpdateResource {

	@GET
	@Path("/procKeepAlive")
	public Response procKeepAlive() {
		return Response.ok().build();
	}
}
