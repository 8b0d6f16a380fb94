package com.obvelin.jira.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.IVersionBean;
import com.obvelin.jira.interceptor.InstalledAddonTestBase;
import com.obvelin.jira.interceptor.WebHookServletTest;
import com.obvelin.jira.model.DependencyLinkType;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.module.ModuleFactory;
import com.obvelin.jira.ondemand.rest.RestAdapterFactory;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.stubjira.JiraData;

/**
 * The chart's editing backends (whose REST resources are absent) change issues, links and
 * versions in Jira. Each test calls them as that REST layer would, in a thread bound to the
 * tenant and user, then reads the stand-in Jira's data.
 */
public class ChartEditingTest extends InstalledAddonTestBase {

	/** The Finish-to-Start dependency type as the chart sends it. */
	private static final String FS = Integer.toString(DependencyLinkType.FinishToStart.getValue());
	private static JiraData data;
	private Module module;

	@BeforeClass
	public static void prepare() throws Exception {
		data = jira.getData();
	}

	/** A request of admin: the connection the filters set, the plugin prepared as a chart request does. */
	@Before
	public void connect() {
		WebHookServletTest.bind("admin");
		GanttAppContext.getInstance().initPlugin();
		module = GanttAppContext.getInstance().getModuleFactory().getModuleById(ModuleFactory.PROJECT_PLANNING);
	}

	private static String id(String key) {
		return Long.toString(data.issue(key).id);
	}

	private static Object field(String key, String field) {
		synchronized (data) {
			return data.issue(key).fields.get(field);
		}
	}

	/** Epoch milliseconds of a day and hour in UTC. */
	private static String millis(int year, int month, int day, int hour) {
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month, day, hour, 0);
		return Long.toString(c.getTimeInMillis());
	}

	@Test
	public void reschedulingChangesTheDueDateAndTheEstimateInJira() {
		GanttScheduler scheduler = new GanttScheduler(module);
		String demo6 = id("DEMO-6");
		// Mon 3 June 8:00 to Wed 5 June 18:00: three working days of the default calendar
		IssueUpdateUtil.resizeTaskDate(scheduler, demo6, millis(2024, Calendar.JUNE, 3, 8), millis(2024, Calendar.JUNE, 5, 18), null);
		assertEquals("2024-06-05", field("DEMO-6", "duedate"));
		assertEquals(3 * 8 * 3600L, field("DEMO-6", "timeoriginalestimate"));

		IssueUpdateUtil.updateDurationDetail(scheduler, demo6, "2d", null);
		assertEquals(2 * 8 * 3600L, field("DEMO-6", "timeoriginalestimate"));
		assertEquals(2 * 8 * 3600L, field("DEMO-6", "timeestimate"));

		IssueUpdateUtil.updateEndDateDetail(scheduler, demo6, millis(2024, Calendar.JUNE, 14, 18));
		assertEquals("2024-06-14", field("DEMO-6", "duedate"));
		// the due date follows a new start by the two days' duration
		IssueUpdateUtil.updateStartDateDetail(scheduler, demo6, millis(2024, Calendar.JUNE, 10, 0));
		assertEquals("2024-06-11", field("DEMO-6", "duedate"));
	}

	@Test
	public void editingAssigneePrioritySummaryAndStatusChangesTheIssueInJira() {
		String demo1 = id("DEMO-1");
		assertEquals("", IssueUpdateUtil.setTaskAssignee(demo1, "bob"));
		assertEquals("", IssueUpdateUtil.setTaskPriority(demo1, "4"));
		assertEquals("", IssueUpdateUtil.setSummary(demo1, "Online shop, phase 1"));
		assertEquals("", IssueUpdateUtil.setTaskStatus(demo1, "5", "3"));
		assertEquals("bob", field("DEMO-1", "assignee"));
		assertEquals(4L, field("DEMO-1", "priority"));
		assertEquals("Online shop, phase 1", field("DEMO-1", "summary"));
		assertEquals(5L, field("DEMO-1", "status"));
		assertNotNull(field("DEMO-1", "resolution"));

		assertEquals("", IssueUpdateUtil.setTaskAssignee(demo1, "-1"));
		assertNull(field("DEMO-1", "assignee"));

		// percent done goes to the PercentDone field, Units stays as it was
		CustomFieldUtil.GanttFieldManager fields = GanttAppContext.getInstance().getGanttFieldManager();
		fields.updateDoneDetail(demo1, "40");
		RestAdapterFactory.getInstance().clear();
		assertEquals(Integer.valueOf(40), fields.getDone(JiraUtil.getIssueObject("DEMO-1"), null));
		assertNull(fields.getUnit(JiraUtil.getIssueObject("DEMO-1"), null));
	}

	@Test
	public void restructuringReparentsRegroupsAndDeletesWithSubTasks() throws Exception {
		List<String> affected = new ArrayList<String>();
		// the sub-task moves from one parent to another
		assertTrue(IssueUpdateUtil.changeIssueParent(module, JiraUtil.getIssueObject("DEMO-5"), id("DEMO-3"), id("DEMO-2"), null, affected, true));
		assertEquals(data.issue("DEMO-2").id, field("DEMO-5", "parent"));
		assertTrue(affected.containsAll(Arrays.asList(id("DEMO-3"), id("DEMO-2"))));

		// dragged from the Frontend group to Backend: its sub-task in Frontend follows
		RestAdapterFactory.getInstance().clear();
		assertTrue(IssueUpdateUtil.changeIssueGroup(JiraUtil.getIssueObject("DEMO-3"), "10001", "10000", "gantt-group-components", affected, true));
		assertEquals(Arrays.asList(10000L), field("DEMO-3", "components"));
		assertEquals(Arrays.asList(10000L), field("DEMO-4", "components"));

		// without a new parent the sub-task becomes a standard issue without a parent
		assertTrue(IssueUpdateUtil.changeIssueParent(module, JiraUtil.getIssueObject("DEMO-4"), id("DEMO-3"), "", null, affected, true));
		assertNull(field("DEMO-4", "parent"));
		assertFalse(JiraUtil.getIssueObject("DEMO-4").isSubTask());

		// dragged into the issue type groups: a sub-task becomes a Bug; a Bug cannot become a
		// sub-task, so it takes the first standard type
		assertTrue(IssueUpdateUtil.changeIssueGroup(JiraUtil.getIssueObject("DEMO-5"), "10002", "10003", "gantt-group-issuetypes", affected, true));
		assertEquals(10003L, field("DEMO-5", "issuetype"));
		assertTrue(IssueUpdateUtil.changeIssueGroup(JiraUtil.getIssueObject("DEMO-6"), "10003", "10002", "gantt-group-issuetypes", affected, true));
		assertEquals(10000L, field("DEMO-6", "issuetype"));

		String ops1 = id("OPS-1");
		String ops2 = id("OPS-2");
		IssueUpdateUtil.deepDeleteTasks(JiraUtil.getIssueObject("OPS-1"));
		synchronized (data) {
			assertFalse(data.issues.containsKey(Long.valueOf(ops1)));
			assertFalse(data.issues.containsKey(Long.valueOf(ops2)));
		}
	}

	/** A new task of DEMO in Jira, made by the test; its id. */
	private static String newTask(String summary) throws Exception {
		synchronized (data) {
			return Long.toString(data.createIssue(new JSONObject("{project:{key:'DEMO'},issuetype:{name:'Task'},summary:'" + summary + "'}"), "admin").id);
		}
	}

	@Test
	public void aDependencyIsLinkedInJiraUnlessItClosesACycleAndIsRemovedAgain() throws Exception {
		String a = newTask("A");
		String b = newTask("B");
		String c = newTask("C");
		assertNull(DependencyUtil.addTaskDependency(a, b, FS));
		assertNull(DependencyUtil.addTaskDependency(b, c, FS));
		// stored as Jira shows it: the successor "FS-depends on" the predecessor
		assertEquals(1, dependencyLinks(b, a));
		assertEquals(1, dependencyLinks(c, b));

		String cycle = DependencyUtil.addTaskDependency(c, a, FS);
		assertNotNull(cycle);
		assertTrue(cycle, cycle.contains(data.issue(a).key) && cycle.contains(data.issue(b).key));
		assertEquals(0, dependencyLinks(a, c));

		DependencyUtil.deleteTaskDependency(a, b, FS);
		assertEquals(0, dependencyLinks(b, a));
	}

	@Test
	public void successorsThatMeetAgainAreNoCycle() throws Exception {
		String a = newTask("top");
		String b = newTask("left");
		String c = newTask("right");
		String d = newTask("bottom");
		String e = newTask("before top");
		for (String[] link : new String[][] { { a, b }, { a, c }, { b, d }, { c, d }, { e, a } }) {
			assertNull(DependencyUtil.addTaskDependency(link[0], link[1], FS));
			assertEquals(1, dependencyLinks(link[1], link[0]));
		}
	}

	/** Number of Finish-to-Start links from source to destination in Jira. */
	private static int dependencyLinks(String source, String dest) {
		int n = 0;
		synchronized (data) {
			for (JSONObject l : data.links.values()) {
				if (l.optLong("source") == Long.parseLong(source) && l.optLong("dest") == Long.parseLong(dest)
						&& "Finish-to-Start Dependency".equals(data.linkTypes.get(l.optLong("type")).optString("name"))) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void createdIssuesAndVersionsAppearInJiraAndADeletedVersionLeavesIt() throws Exception {
		IIssueBean issue = RestAdapterFactory.getInstance().newIssueBean();
		issue.setProjectId(10000L);
		issue.setIssueTypeId("10001");
		issue.setSummary("Checkout page");
		IIssueBean created = JiraUtil.createIssue(issue);
		assertNotNull(created.getKey());
		assertEquals("Checkout page", field(created.getKey(), "summary"));
		assertEquals(10001L, field(created.getKey(), "issuetype"));

		IVersionBean version = VersionUtil.createVersion("Q3", new GregorianCalendar(2024, Calendar.SEPTEMBER, 30).getTime(), "third quarter", 10001L);
		JSONObject stored;
		synchronized (data) {
			stored = data.versions.get(version.getId());
		}
		assertEquals("Q3", stored.optString("name"));
		assertEquals(10001L, stored.optLong("projectId"));
		assertEquals("2024-09-30", stored.optString("releaseDate"));

		assertEquals("", VersionUtil.deleteVersion(version.getId().toString()));
		synchronized (data) {
			assertFalse(data.versions.containsKey(version.getId()));
		}
	}
}
