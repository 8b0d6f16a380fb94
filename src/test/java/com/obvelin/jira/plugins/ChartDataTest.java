/*
 * Runs the chart side of the add-on against the stub Jira. Opening the time plan page sets up the
 * Gantt fields and dependency link types. GanttChartContentProvider.loadChart turns a project's
 * issues, versions and dependency links into a task tree with links, and RestAdapterFactory
 * answers issues and progress read from the stub. The stub's JiraData is changed only while
 * holding its lock. The label-filter and start-field tests restore the module, configuration and
 * stub in finally blocks. collect flattens each answered tree so assertions can look tasks up by
 * issue key or id.
 */
package com.obvelin.jira.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;

import com.obvelin.jira.interceptor.InstalledAddonTestBase;
import com.obvelin.jira.interceptor.WebHookServletTest;
import com.obvelin.jira.model.DependencyLinkType;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.module.ModuleFactory;
import com.obvelin.jira.ondemand.rest.RestAdapterFactory;
import com.obvelin.jira.ondemand.rest.auth.JwtAuthenticationHandler;
import com.obvelin.stubjira.JiraData;

/**
 * The first chart page prepares Jira (custom fields and dependency link types); a project
 * chart's data is loaded from the issues Jira holds; Jira's issue-updated webhook drops the
 * add-on's cached copy of the issue.
 */
public class ChartDataTest extends InstalledAddonTestBase {

	/** The user and tenant of the current request, as the filters set them. */
	@Before
	public void connect() {
		WebHookServletTest.bind("admin");
	}

	@Test
	public void theFirstChartPageCreatesTheGanttFieldsAndDependencyLinkTypesOnce() throws Exception {
		// Loading the page twice checks that the second load finds the fields and link types and
		// creates none of them again.
		for (int load = 0; load < 2; load++) {
			WebHookServletTest.page("admin", "DEMO", "/action/timePlan");
		}
		JiraData data = jira.getData();
		synchronized (data) {
			// For each Gantt field, exactly one field of that name must exist, and its type must
			// be a float.
			for (String name : new String[] { "Units", "PercentDone", "DueTime" }) {
				List<String> types = new ArrayList<String>();
				for (org.codehaus.jettison.json.JSONObject f : data.fields.values()) {
					if (name.equals(f.optString("name"))) {
						types.add(f.optString("type"));
					}
				}
				assertEquals(name, 1, types.size());
				assertTrue(types.get(0), types.get(0).endsWith(":float"));
			}
			List<String> linkTypes = new ArrayList<String>();
			for (org.codehaus.jettison.json.JSONObject t : data.linkTypes.values()) {
				linkTypes.add(t.optString("name"));
			}
			for (String kind : new String[] { "Finish-to-Start", "Finish-to-Finish", "Start-to-Finish", "Start-to-Start" }) {
				// Each of the four dependency kinds exists as exactly one link type, its name
				// ending in " Dependency".
				assertEquals(kind, 1, linkTypes.stream().filter((kind + " Dependency")::equals).count());
			}
		}
	}

	@Test
	public void loadChartAnswersTheProjectsIssuesAsTasksWithParentsAndLinks() throws Exception {
		Module module = GanttAppContext.getInstance().getModuleFactory().getModuleById(ModuleFactory.PROJECT_PLANNING);
		// the user's view: every assignee and status, a window around the seed's dates
		module.getStateManager().procAssigneesFilterSelect("-2");
		module.getStateManager().procStatusFilterSelect("-2");
		// The window handed to loadChart as its start and end.
		Date start = new GregorianCalendar(2024, Calendar.JANUARY, 1).getTime();
		Date end = new GregorianCalendar(2024, Calendar.DECEMBER, 31).getTime();
		GanttChartContentProvider provider = GanttChartContentProvider.newInstance();
		// DEMO-3 waits for DEMO-2 (Finish-to-Start), as the chart stores it: source = successor
		JiraData data = jira.getData();
		String version, release;
		synchronized (data) {
			// Stored in the stub with DEMO-3 inward and DEMO-2 outward; the chart must answer it
			// as a link from DEMO-2 to DEMO-3.
			data.createLink(new org.codehaus.jettison.json.JSONObject(
					"{type:{name:'Finish-to-Start Dependency'},inwardIssue:{key:'DEMO-3'},outwardIssue:{key:'DEMO-2'}}"));
			// version 2.0 starts on a fixed date and has no release date: it ends with its latest issue
			version = data.createVersion(new org.codehaus.jettison.json.JSONObject("{project:'DEMO',name:'2.0',startDate:'2024-04-01'}")).getString("id");
			for (String key : new String[] { "DEMO-1", "DEMO-3" }) {
				// DEMO-1 and DEMO-3 become the issues of version 2.0.
				data.issue(key).fields.put("fixVersions", List.of(Long.valueOf(version)));
			}
			// version 2.1 has only a release date and no issues: a one-day item on that day
			release = data.createVersion(new org.codehaus.jettison.json.JSONObject("{project:'DEMO',name:'2.1',releaseDate:'2024-09-30'}")).getString("id");
		}
		// The answer is JSON whose ganttData is itself a JSON string, hence the second parse
		// below.
		JSONObject chart = JSONObject.fromObject(provider.loadChart(module, "10000", "true", start, end, null));
		assertTrue(chart.containsKey("systemData"));
		assertTrue(chart.containsKey("updateProjects"));
		JSONObject gantt = JSONObject.fromObject(chart.getString("ganttData"));
		JSONObject byKey = new JSONObject();
		// Tasks nest through children, so collect walks the whole tree.
		collect(JSONArray.fromObject(gantt.get("tasks")), byKey);
		for (String key : new String[] { "DEMO-1", "DEMO-2", "DEMO-3", "DEMO-4", "DEMO-5", "DEMO-6" }) {
			assertTrue(key + " in " + byKey.keySet(), byKey.containsKey(key));
		}
		assertEquals("Shopping cart page", byKey.getJSONObject("DEMO-3").getString("Name"));
		// DEMO-4 and DEMO-5 sit under DEMO-3 in the tree, which each names through ParentKey.
		assertEquals("DEMO-3", byKey.getJSONObject("DEMO-4").getString("ParentKey"));
		assertEquals("DEMO-3", byKey.getJSONObject("DEMO-5").getString("ParentKey"));
		// With no release date, version 2.0 ends when the later of its two issues ends, here
		// expected to be DEMO-1. Its key is V plus its id, because a version task has no IssueKey
		// and collect falls back to Id.
		assertEquals(byKey.getJSONObject("DEMO-1").getLong("EndDate"), byKey.getJSONObject("V" + version).getLong("EndDate"));
		JSONObject oneDay = byKey.getJSONObject("V" + release);
		// Version 2.1 still gets a start, and the start lies before the end, so a release date
		// alone gives a bar of non-zero length.
		assertTrue(oneDay.toString(), oneDay.has("StartDate") && oneDay.getLong("StartDate") < oneDay.getLong("EndDate"));
		JSONArray links = JSONArray.fromObject(gantt.get("links"));
		// Exactly one dependency link is answered: the one created above.
		assertEquals(1, links.size());
		// Links point by task Id, not issue key: From is the predecessor DEMO-2, To is DEMO-3.
		assertEquals(byKey.getJSONObject("DEMO-2").getString("Id"), links.getJSONObject(0).getString("From"));
		assertEquals(byKey.getJSONObject("DEMO-3").getString("Id"), links.getJSONObject(0).getString("To"));
		assertEquals(DependencyLinkType.FinishToStart.getValue(), links.getJSONObject(0).getInt("Type"));
	}

	@Test
	public void aSavedFiltersChartKeepsOnlyTheSelectedLabelsIssues() throws Exception {
		Module module = GanttAppContext.getInstance().getModuleFactory().getModuleById(ModuleFactory.PROJECT_PLANNING);
		// a saved filter of all DEMO issues; DEMO-6 has no labels
		module.getStateManager().setContextPropertyValue(ContextLiteral.NamedFilter, "10002");
		synchronized (jira.getData()) {
			jira.getData().filters.put(10002L, new org.codehaus.jettison.json.JSONObject("{id:10002,name:'Demo',owner:'admin',jql:'project = DEMO'}"));
			// DEMO-1 carries both labels, so it stays whichever of the two is selected, while
			// DEMO-2 and the unlabelled DEMO-6 drop out.
			jira.getData().issue("DEMO-1").fields.put("labels", List.of("release-1", "release-2"));
		}
		RestAdapterFactory.getInstance().clear();
		try {
			// Each pass selects one label and reloads the chart with null start and end, that is,
			// no date window.
			for (String label : new String[] { "release-2", "release-1" }) {
				module.getStateManager().procLabelFilterSelect(label);
				JSONObject gantt = JSONObject.fromObject(JSONObject.fromObject(GanttChartContentProvider.newInstance()
						.loadChart(module, "10000", "true", null, null, null)).getString("ganttData"));
				JSONObject byKey = new JSONObject();
				collect(JSONArray.fromObject(gantt.get("tasks")), byKey);
				assertTrue(label + " " + byKey.keySet(), byKey.containsKey("DEMO-1") && !byKey.containsKey("DEMO-2") && !byKey.containsKey("DEMO-6"));
			}
		} finally {
			// Puts the shared module back to "-2", the value the other tests use to select every
			// assignee and status, and to no named filter.
			module.getStateManager().procLabelFilterSelect("-2");
			module.getStateManager().setContextPropertyValue(ContextLiteral.NamedFilter, null);
		}
	}

	@Test
	public void aCompletedStartToFinishPredecessorKeepsItsPlannedStart() throws Exception {
		Module module = GanttAppContext.getInstance().getModuleFactory().getModuleById(ModuleFactory.PROJECT_PLANNING);
		GanttConfiguration configuration = GanttAppContext.getInstance().getConfiguration();
		// plan dates from the "Start date" field: the resolved DEMO-2 starts on Monday 15 April
		configuration.setCustomStartField("Start date");
		GanttAppContext.getInstance().initPlugin();
		module.getStateManager().procAssigneesFilterSelect("-2");
		module.getStateManager().procStatusFilterSelect("-2");
		long link;
		synchronized (jira.getData()) {
			// Start-to-Finish with DEMO-5 inward and DEMO-2 outward; its id is kept so the finally
			// block can remove it.
			link = jira.getData().createLink(new org.codehaus.jettison.json.JSONObject(
					"{type:{name:'Start-to-Finish Dependency'},inwardIssue:{key:'DEMO-5'},outwardIssue:{key:'DEMO-2'}}")).getLong("id");
		}
		RestAdapterFactory.getInstance().clear();
		try {
			JSONObject gantt = JSONObject.fromObject(JSONObject.fromObject(GanttChartContentProvider.newInstance().loadChart(module, "10000", "true",
					new GregorianCalendar(2024, Calendar.JANUARY, 1).getTime(), new GregorianCalendar(2024, Calendar.DECEMBER, 31).getTime(), null))
					.getString("ganttData"));
			JSONObject byKey = new JSONObject();
			collect(JSONArray.fromObject(gantt.get("tasks")), byKey);
			// DEMO-5 must finish by then; DEMO-2 still starts at its plan start
			assertEquals(new GregorianCalendar(2024, Calendar.APRIL, 15).getTimeInMillis(), byKey.getJSONObject("DEMO-2").getLong("StartDate"));
		} finally {
			// Unsetting the start field and reloading the custom fields restores the shared
			// configuration. Removing the link and clearing the factory again leave the stub as
			// the other tests expect it.
			configuration.setCustomStartField(null);
			GanttAppContext.getInstance().getGanttFieldManager().reloadCustomFields();
			synchronized (jira.getData()) {
				jira.getData().links.remove(link);
			}
			RestAdapterFactory.getInstance().clear();
		}
	}

	@Test
	public void projectAndVersionGiveTheirShareOfResolvedIssuesAtTheFirstAsk() {
		// DEMO: 2 of its 6 issues are resolved; version 1.0: both of its 2
		assertEquals(33, RestAdapterFactory.getInstance().getProject("DEMO").getPercentDone(null));
		assertEquals(100, RestAdapterFactory.getInstance().getVersion(10000L).getPercentDone(null));
	}

	@Test
	public void theIssueUpdatedWebhookMakesTheNextReadSeeJirasNewValue() throws Exception {
		// The first read loads OPS-2 into the add-on.
		assertEquals("Firewall rules", RestAdapterFactory.getInstance().getIssueObject("OPS-2").getSummary());
		JiraData.Issue issue = jira.getData().issue("OPS-2");
		synchronized (jira.getData()) {
			// The change is made only in the stub, so Jira now holds a value the add-on has not
			// read.
			issue.fields.put("summary", "Firewall rules, changed in Jira");
		}
		// clear alone does not drop the issue already read: the next read still answers the old
		// summary.
		RestAdapterFactory.getInstance().clear();
		assertEquals("Firewall rules", RestAdapterFactory.getInstance().getIssueObject("OPS-2").getSummary());

		// JWT times are in seconds: issued now, expiring 180 s later, signed with the tenant's key
		// and secret for a POST to the webhook path.
		long now = System.currentTimeMillis() / 1000;
		String jwt = JwtAuthenticationHandler.buildJwt(jira.getClientKey(), jira.getSharedSecret(), "admin", now, now + 180, "POST",
				"/webhook/issue-updated");
		String body = "{\"webhookEvent\":\"jira:issue_updated\",\"issue\":{\"id\":\"" + issue.id + "\",\"key\":\"OPS-2\"}}";
		// The body names the issue by id and key; 200 means the add-on accepted the signed
		// webhook.
		assertEquals(200, WebHookServletTest.post("issue-updated", body, jwt));

		// After the webhook, the next read answers Jira's new summary, whether OPS-2 is looked up
		// by key or by id.
		RestAdapterFactory.getInstance().clear();
		assertEquals("Firewall rules, changed in Jira", RestAdapterFactory.getInstance().getIssueObject("OPS-2").getSummary());
		assertEquals("Firewall rules, changed in Jira", RestAdapterFactory.getInstance().getIssueObject(issue.id).getSummary());
	}

	/** Puts every task of the tree under its issue key, a version under its id. */
	private static void collect(JSONArray tasks, JSONObject byKey) {
		// optJSONArray answers null for a task with no children array, and the null check on tasks
		// ends the recursion there.
		for (int i = 0; tasks != null && i < tasks.size(); i++) {
			// Issue tasks go under IssueKey, other tasks such as versions under their Id; a
			// repeated key overwrites the earlier task.
			byKey.put(tasks.getJSONObject(i).optString("IssueKey", tasks.getJSONObject(i).getString("Id")), tasks.getJSONObject(i));
			collect(tasks.getJSONObject(i).optJSONArray("children"), byKey);
		}
	}
}
