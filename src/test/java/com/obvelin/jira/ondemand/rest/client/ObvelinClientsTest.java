package com.obvelin.jira.ondemand.rest.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import com.atlassian.jira.rest.client.api.AuthenticationHandler;
import com.obvelin.jira.interceptor.InstalledAddonTestBase;
import com.obvelin.jira.interceptor.WebHookServletTest;
import com.obvelin.jira.ondemand.rest.auth.JwtAuthenticationHandler;
import com.obvelin.jira.ondemand.rest.client.internal.async.ObvelinAsynchronousJiraRestClient;
import com.obvelin.jira.ondemand.rest.client.internal.async.ObvelinAsynchronousJiraRestClientFactory;
import com.obvelin.stubjira.JiraData;

/**
 * The add-on reads and changes Jira data through its own REST clients, each call signed by
 * JwtAuthenticationHandler with the tenant's shared secret (the tenant registered by the install).
 */
public class ObvelinClientsTest extends InstalledAddonTestBase {

	/** The user and tenant of the current request, as the filters set them. */
	@Before
	public void connect() {
		WebHookServletTest.bind("admin");
	}

	private static ObvelinAsynchronousJiraRestClient client(AuthenticationHandler auth) {
		return (ObvelinAsynchronousJiraRestClient) new ObvelinAsynchronousJiraRestClientFactory().create(URI.create(jira.getBaseUrl()), auth);
	}

	@Test
	public void searchCountsTheIssuesOfAJql() {
		ObvelinAsynchronousJiraRestClient rest = client(new JwtAuthenticationHandler());
		assertEquals(Integer.valueOf(3), rest.getObvelinSearchRestClient().findCount("project in (DEMO, OPS) AND issuetype = Sub-task").claim());
	}

	@Test
	public void createIssueLinkLinksTheTwoIssuesInJira() throws Exception {
		JiraData data = jira.getData();
		JiraData.Issue source = data.issue("DEMO-6");
		JiraData.Issue dest = data.issue("OPS-1");
		client(new JwtAuthenticationHandler()).getObvelinIssueRestClient().createIssueLink(source.id, dest.id, 10000L).claim();
		boolean linked = false;
		synchronized (data) {
			for (JSONObject l : data.links.values()) {
				linked |= l.getLong("source") == source.id && l.getLong("dest") == dest.id && l.getLong("type") == 10000L;
			}
		}
		assertTrue(linked);
	}
}
