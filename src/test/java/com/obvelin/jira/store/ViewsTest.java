/*
 * Each test binds the thread to a user through as(), fetches the Time Plan module and drives its
 * state store and state managers directly. It then reads back what was stored for that user and
 * view. A module fetched for one user is not reused after as() binds another user; tests fetch it
 * again. View names get a clock suffix so runs never meet an earlier run's views. The servlet test
 * reaches the same storage through an admin request carrying a referer page.
 */
package com.obvelin.jira.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import com.obvelin.jira.interceptor.InstalledAddonTestBase;
import com.obvelin.jira.interceptor.WebHookServletTest;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;
import com.obvelin.jira.plugins.IStateManager;
import com.obvelin.jira.plugins.UserPreference;
import com.obvelin.jira.util.JiraUtil;
import com.obvelin.jira.util.JsonUtil;

/**
 * A user saves, switches, copies, deletes and resets personal views (contexts) of a chart
 * module and changes their settings; shared views are offered to the users and groups they are
 * shared with; an admin deletes users' views through /servlet/context; a user saves and resets
 * the personal general settings. Direct calls run on a thread bound as the filters bind it.
 */
public class ViewsTest extends InstalledAddonTestBase {

	/** Binds the thread to the tenant and user; returns the Time Plan module of that request. */
	private static Module as(String user) {
		// Unbinding first means the lookup below resolves against the named user only, not a
		// binding left by an earlier call on this thread.
		WebHookServletTest.unbind();
		WebHookServletTest.bind(user);
		return GanttAppContext.getInstance().getModuleFactory().getModuleById("p-pj");
	}

	/**
	 * Views are stored per user and can outlive a failed run, so the nanosecond suffix keeps each
	 * test's names apart from earlier ones.
	 */
	private static String unique(String prefix) {
		return prefix + System.nanoTime();
	}

	@Test
	public void aUserSavesSwitchesCopiesResetsAndDeletesViews() {
		Module m = as("alice");
		GanttStateStore store = m.getGanttStateStore();
		String q3 = unique("Q3-"), copy = unique("Copy-");
		store.setContextName(m, q3);
		// The lock change is written into the stored state of q3, which the raw JSON check on the
		// next line reads directly.
		m.selectStateManager(q3).procLockedChange(true);
		assertTrue(store.getGanttState(m, q3).contains("\"locked\":true"));
		assertTrue(names("alice").contains(q3));

		// The copy carries q3's state, so it starts locked.
		store.copyContext(m, q3, copy);
		store.setContextName(m, copy);
		assertTrue(m.selectStateManager(copy).isLocked());
		// Resetting affects only the copy: the lock is cleared and the assignee filter returns to
		// the current user, in the semicolon-delimited form ";alice;".
		m.selectStateManager(copy).resetContext();
		IStateManager reset = m.selectStateManager(copy);
		assertFalse(reset.isLocked());
		assertEquals(";alice;", reset.selectedAssignees());
		assertTrue(m.selectStateManager(q3).isLocked());

		// Deleting the current view makes "Default" the current view name, and reading the deleted
		// view afterwards throws.
		store.deleteContext(m, copy);
		assertEquals("Default", store.getContextName(m));
		assertThrows(RuntimeException.class, () -> store.getGanttState(m, copy));
		// q3 is not the current view here; it is taken off the name list and its state deleted in
		// two calls, after which names() no longer lists it.
		store.removeContextName(m, q3);
		store.deleteContext(m, q3);
		assertFalse(names("alice").contains(q3));
	}

	@Test
	public void viewSettingsChangesAreStoredInTheCurrentView() {
		Module m = as("alice");
		String view = unique("S-");
		m.getGanttStateStore().setContextName(m, view);
		// The manager of the view just made current; every change below is stored under that view.
		IStateManager sm = m.getStateManager();
		sm.procAssigneesFilterChange("bob", true);
		// Turning alice off leaves bob as the only selected assignee, read back as ";bob;".
		sm.procAssigneesFilterChange("alice", false);
		// Moving Status before Name gives them positions 2 and 3 in moveColumns.
		sm.procColumnMove("Status", "Name", false);
		sm.procShowEmptyGroupBy("gantt-group-labels", true);
		// An explicit width also turns the automatic spreadsheet width off.
		sm.procViewResize("420");
		// "-2w" sets the loading start two weeks back, so the check below expects today minus 14
		// days, compared by day of year.
		sm.setLoadStartInterval("-2w");

		IStateManager read = as("alice").selectStateManager(view);
		assertEquals(";bob;", read.selectedAssignees());
		assertEquals("2", JsonUtil.getValueBykey(read.moveColumns(), "Status"));
		assertEquals("3", JsonUtil.getValueBykey(read.moveColumns(), "Name"));
		assertEquals("true", JsonUtil.getValueBykey(read.getShowEmptyGroupBy(), "gantt-group-labels"));
		assertEquals("420", read.getSpreadSheetViewWidth());
		assertFalse(read.isAutoSpreadSheetViewWidth());
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, -14);
		assertEquals(start.get(Calendar.DAY_OF_YEAR), read.getLoadingStartTime().get(Calendar.DAY_OF_YEAR));
		m.getGanttStateStore().deleteContext(m, view);
	}

	@Test
	public void twoUsersKeepTheirOwnViewsOfTheSameName() {
		String view = unique("Sprint A-");
		Module alice = as("alice");
		alice.getGanttStateStore().setContextName(alice, view);
		// Alice's view of this name is locked before bob makes his own view with the same name.
		alice.getStateManager().procLockedChange(true);
		Module bob = as("bob");
		bob.getGanttStateStore().setContextName(bob, view);
		// Bob's view starts unlocked, so the two views do not share state.
		assertFalse(bob.getStateManager().isLocked());
		bob.getStateManager().procStatusFilterSelect("1");
		bob.getGanttStateStore().deleteContext(bob, view);
		assertThrows(RuntimeException.class, () -> bob.getGanttStateStore().getGanttState(bob, view));
		Module again = as("alice");
		IStateManager hers = again.selectStateManager(view);
		assertTrue(hers.isLocked());
		// Bob's status filter ";1;" and his deletion touched only his own view; alice's keeps its
		// lock and its own status filter.
		assertNotEquals(";1;", hers.selectedStatus());
		again.getGanttStateStore().deleteContext(again, view);
	}

	@Test
	public void sharedViewsAreOfferedToTheirUsersAndGroupsAndReadBack() {
		Module m = as("admin");
		String shared = unique("Team-");
		// The admin stores shared state under this name, then shares it with the developers group
		// and attaches a filter.
		m.getGanttStateStore().setShareGanttState(m, shared, "{\"locked\":true}");
		GanttConfiguration config = GanttAppContext.getInstance().getConfiguration();
		config.setEnableShareGroups("p-pj", shared, "[{\"name\":\"developers\",\"checked\":true}]");
		config.setShareNameFilters("p-pj", shared, "[{\"id\":\"10100\",\"name\":\"Mine\"}]");
		try {
			assertTrue(JsonUtil.getUserShareContexts(m, JiraUtil.getUser("admin")).contains(shared));
			String alice = JsonUtil.getUserShareContexts(m, JiraUtil.getUser("alice"));
			// Alice gets the view through the group, with the filter and the checked flag; carol
			// gets none.
			assertTrue(alice, alice.contains("{\"context\":\"" + shared + "\",\"filter\":{\"id\":\"10100\",\"name\":\"Mine\"},\"checked\":true}"));
			assertFalse(JsonUtil.getUserShareContexts(m, JiraUtil.getUser("carol")).contains(shared));
			Module a = as("alice");
			a.getGanttStateStore().setContextName(a, shared);
			// Alice's lock change does not alter the shared state, which still reads locked true.
			a.getStateManager().procLockedChange(false);
			assertEquals("{\"locked\":true}", a.getGanttStateStore().getShareGanttState(a));
			a.getGanttStateStore().deleteContext(a, shared);
		} finally {
			m.getGanttStateStore().removeShareContextName(m, shared);
			m.getGanttStateStore().deleteShareContext(m, shared);
			config.removeEnableShareUsers("p-pj", shared);
			config.removeEnableShareGroups("p-pj", shared);
			config.removeShareNameFilters("p-pj", shared);
		}
	}

	@Test
	public void anAdminDeletesAUsersViewsThroughTheContextServlet() throws Exception {
		Module m = as("bob");
		String x = unique("X-"), y = unique("Y-");
		m.getGanttStateStore().setGanttState(m, x, "{}");
		m.getGanttStateStore().setGanttState(m, y, "{}");
		m.getGanttStateStore().setContextName(m, x);
		Module admin = as("admin");
		// The admin's own current view takes the name x, so the check after the servlet call shows
		// only bob's view was touched.
		admin.getGanttStateStore().setContextName(admin, x);
		String referer = jira.pageUrl("admin", "DEMO", "/action/userProfile");
		// The admin page URL is sent as referer while the call deletes bob's view x of module
		// p-pj.
		WebHookServletTest.servletFrom(referer, "context?user=bob&module=p-pj&context=" + x);
		assertEquals(x, as("admin").getGanttStateStore().getContextName(admin));
		admin.getGanttStateStore().setContextName(admin, "Default");
		assertFalse(names("bob").contains(x));
		Module bob = as("bob");
		assertThrows(RuntimeException.class, () -> bob.getGanttStateStore().getGanttState(bob, x));
		// Bob's current view x is gone, so he falls back to "Default".
		assertEquals("Default", bob.getGanttStateStore().getContextName(bob));
		// A later change by bob is stored in Default and does not bring x back.
		bob.getStateManager().procStatusFilterSelect("1");
		assertFalse(names("bob").contains(x));
		assertTrue(names("bob").contains(y));
		// Without a context parameter the call also removes bob's remaining view y.
		WebHookServletTest.servletFrom(referer, "context?user=bob");
		assertFalse(names("bob").contains(y));
	}

	/** The user's view names of the module. */
	private static List<String> names(String user) {
		// This rebinds the thread to the given user, so callers fetch their module again
		// afterwards.
		Module m = as(user);
		return Arrays.asList(m.getGanttStateStore().getMultiContextNames(m));
	}

	@Test
	public void aUserSavesAndResetsHisGeneralSettings() {
		Module m = as("carol");
		m.getGanttStateStore().setContextName(m, unique("G-"));
		Properties p = new Properties();
		p.setProperty("displayOption", "2");
		p.setProperty("linkOption", "3");
		p.setProperty("workloadOption", "1");
		p.setProperty("HideToolbar", "true");
		p.setProperty("dateFormat", "dd/MM/yyyy");
		p.setProperty("loadStartInterval", "-1w");
		p.setProperty("maxNumberOfIssues", "250");
		// The properties are saved as the user's general settings, apart from any view.
		m.getPreference().save(m, p);

		Module next = as("carol");
		// toJson uses its own keys: displayOption appears as display, linkOption as link,
		// HideToolbar as toolbar and loadStartInterval as start.
		String json = next.getPreference().toJson(next);
		for (String expected : new String[] { "\"display\":2", "\"link\":3", "\"toolbar\":true", "\"dateFormat\":\"dd/MM/yyyy\"",
				"\"start\":\"-1w\"", "\"maxNumberOfIssues\":\"250\"" }) {
			assertTrue(json, json.contains(expected));
		}

		// After the reset the display option is 0, start is "-4w" and the issue limit "100".
		next.getPreference().resetGeneralConfig(next);
		Module last = as("carol");
		UserPreference reset = last.getPreference();
		json = reset.toJson(last);
		assertEquals(0, reset.getChartDisplayOption());
		assertTrue(json, json.contains("\"start\":\"-4w\"") && json.contains("\"maxNumberOfIssues\":\"100\""));
	}
}
