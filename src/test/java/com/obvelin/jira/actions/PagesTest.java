/*
 * Drives the add-on's pages end to end, each fetched by the signed URL Jira would open, through
 * the helpers of WebHookServletTest: page returns the HTML, servlet sends a settings change as a
 * user, and gantt extracts the JSON object a page hands its script. The base class installs the
 * add-on once for the whole class, so settings saved in one test are still there in later ones.
 * For that reason the tests that change global settings or Jira's field data restore them
 * afterwards. Forms are filled in HtmlUnit so the page's own script builds and sends the request,
 * and save checks that exactly one request left.
 */
package com.obvelin.jira.actions;

import static com.obvelin.jira.interceptor.WebHookServletTest.gantt;
import static com.obvelin.jira.interceptor.WebHookServletTest.page;
import static com.obvelin.jira.interceptor.WebHookServletTest.servlet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.html.HtmlButton;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.util.WebConnectionWrapper;
import org.junit.Test;

import com.obvelin.jira.interceptor.InstalledAddonTestBase;
import com.obvelin.jira.interceptor.WebHookServletTest;
import com.obvelin.jira.ondemand.rest.auth.JwtAuthenticationHandler;
import com.obvelin.stubjira.JiraData;

/**
 * The display conditions Jira asks before it shows the add-on's entries, the admin pages
 * (global settings, configure page, shared views), the project tab and Team Schedule pages with
 * their start-up data, and the profile page; each page as Jira opens it in its iframe. The settings
 * and profile forms are filled and sent in a browser (HtmlUnit), as a user does.
 */
public class PagesTest extends InstalledAddonTestBase {

	@Test
	public void theAddonEntryShowsWhenAProjectIsVisible() throws Exception {
		// trim drops whitespace around the answer so the exact string comparison holds.
		assertEquals("{\"shouldDisplay\": true}", page("alice", null, "/action/displayCondition").trim());
		// the condition verifies the JWT: one of the site signed with another secret is refused
		long now = System.currentTimeMillis() / 1000;
		// The token has the right tenant, user, method, path and query, and is valid from now to a
		// minute later, but it is signed with a secret other than the tenant's shared secret, so
		// only the signature can make it fail.
		String jwt = JwtAuthenticationHandler.buildJwt(jira.getClientKey(), "a-secret-nobody-knows-of-32-bytes", "alice", now, now + 60, "GET",
				"/action/displayCondition", "user_id", "alice");
		// A refusal is not an HTTP error: get asserts status 200, and the filters answer with a
		// script that redirects to update.html, so the test looks for that script.
		assertTrue(WebHookServletTest.get(WebHookServletTest.addonUrl() + "/action/displayCondition?user_id=alice&jwt=" + jwt, null)
				.contains("location.href='../update.html'"));
	}

	@Test
	public void theProjectEntryShowsOnlyForEnabledUsersAndProjects() throws Exception {
		// With the default settings (all users, all projects) any user sees the entry in any
		// project.
		assertTrue(shouldDisplayProject("carol", "DEMO"));
		// Limits the entry to users alice and bob (separated by a semicolon) and to project key
		// OPS; servlet sends this as admin, from the general settings page.
		servlet("admin", "general?allUsers=false&specifyUsers=alice;bob&allProjects=false&enableProjects=OPS");
		try {
			// Both the user and the project must be enabled: alice in OPS is shown, alice in DEMO
			// is not, and carol in OPS is not.
			assertTrue(shouldDisplayProject("alice", "OPS"));
			assertFalse(shouldDisplayProject("alice", "DEMO"));
			assertFalse(shouldDisplayProject("carol", "OPS"));
		} finally {
			// Restores all users and projects even when an assertion fails, since the add-on stays
			// installed for the later tests of the class.
			servlet("admin", "general?allUsers=true&specifyUsers=&allProjects=true&enableProjects=");
		}
		assertTrue(shouldDisplayProject("carol", "DEMO"));
	}

	@Test
	public void theGlobalSettingsFormSavesWhatTheAdminSets() throws Exception {
		try (WebClient browser = new WebClient()) {
			HtmlForm form = form(browser, "admin", "/action/general");
			assertEquals("Gantt Chart Settings", ((HtmlPage) form.getPage()).getTitleText());
			// These values are read before anything is saved, so they hold only if no earlier test
			// left other values stored.
			assertEquals("5m", form.getInputByName("interval").getValue());
			assertEquals("yyyy-MM-dd", form.getInputByName("dateFormat").getValue());
			assertTrue(form.asXml().contains("Blocks") && !form.asXml().contains("Dependency"));
			// the sub-task option stays greyed out while the site holds no valid licence
			assertEquals("disabled", form.getPage().getElementById("subtasks").getTextContent());
			// The page text must list the projects as id-to-name JSON after "disabled:"; id 10000
			// is the project whose key is DEMO, as the saved value checked further down shows.
			assertTrue(form.asNormalizedText().contains("disabled: {\"10000\":\"Demo Project\",\"10001\":\"Operations\"}"));
			// all projects and users: the lists wait until "these" is chosen
			assertTrue(form.getInputByName("enableProjects").isDisabled() && form.getInputByName("specifyUsers").isDisabled());
			// Index 1 of each radio group is the choice of listed projects or users; the click
			// makes the page enable the list input, so it must come before setValue.
			form.getRadioButtonsByName("allProjects").get(1).click();
			form.getInputByName("enableProjects").setValue("DEMO");
			form.getRadioButtonsByName("allUsers").get(1).click();
			form.getInputByName("specifyUsers").setValue("alice;admin");
			form.getInputByName("autoRefresh").setChecked(true);
			form.getInputByName("scopeAssignable").setChecked(true);
			form.getInputByName("interval").setValue("10m");
			form.getInputByName("dateFormat").setValue("dd.MM.yyyy");
			// Selects the option by its value, "Relates".
			form.getSelectByName("subLink").setSelectedAttribute("Relates", true);
			form.getInputByName("directLink").setChecked(true);
			form.getInputByName("respectJIRARule").setChecked(false);
			save(form);

			// A fresh page load reads back what the servlet stored, not what the browser still
			// holds in the old form.
			form = form(browser, "admin", "/action/general");
			assertTrue(form.getRadioButtonsByName("allProjects").get(1).isChecked() && form.getRadioButtonsByName("allUsers").get(1).isChecked());
			// The saved lists come back as JSON maps: the key DEMO becomes id 10000 with its name,
			// and the users alice and admin are keyed by user name with their display names.
			assertEquals("{\"10000\":\"Demo Project\"}", form.getInputByName("enableProjects").getValue());
			assertEquals("{\"admin\":\"Ada Admin\",\"alice\":\"Alice Archer\"}", form.getInputByName("specifyUsers").getValue());
			assertTrue(form.getInputByName("autoRefresh").isChecked() && form.getInputByName("scopeAssignable").isChecked());
			assertEquals("10m", form.getInputByName("interval").getValue());
			assertEquals("dd.MM.yyyy", form.getInputByName("dateFormat").getValue());
			assertEquals("Relates", form.getSelectByName("subLink").getSelectedOptions().get(0).getText());
			assertTrue(form.getInputByName("directLink").isChecked() && !form.getInputByName("respectJIRARule").isChecked());
			// The second round turns options off and picks the first radio buttons, so it shows
			// that false values and the "all" choice are saved too.
			form.getRadioButtonsByName("allProjects").get(0).click();
			form.getRadioButtonsByName("allUsers").get(0).click();
			form.getInputByName("autoRefresh").setChecked(false);
			form.getInputByName("scopeAssignable").setChecked(false);
			form.getInputByName("interval").setValue("15m");
			save(form);

			form = form(browser, "admin", "/action/general");
			assertTrue(form.getRadioButtonsByName("allProjects").get(0).isChecked() && form.getRadioButtonsByName("allUsers").get(0).isChecked());
			assertFalse(form.getInputByName("autoRefresh").isChecked() || form.getInputByName("scopeAssignable").isChecked());
			assertEquals("15m", form.getInputByName("interval").getValue());
		} finally {
			// Writes autoRefresh false, respectJIRARule true and empty interval, dateFormat and
			// subLink, so later tests do not see the values this test saved; both "all" radio
			// choices were already saved in the second round.
			servlet("admin", "general?autoRefresh=false&interval=&dateFormat=&customField=true&startDate=null&endDate=null&subLink=&respectJIRARule=true");
		}
	}

	@Test
	public void theConfigurePageTellsWhichCustomFieldsAreMissingOrWrong() throws Exception {
		// The edits hold the lock of the data object, the same lock taken when the fields are
		// removed again below.
		JiraData data = jira.getData();
		synchronized (data) {
			// Removes every field named DueTime, PercentDone or Units, then adds PercentDone with
			// the float type and Units with the text type, so DueTime is missing, PercentDone has
			// the right type and Units the wrong one.
			data.fields.values().removeIf(f -> f.optString("name").matches("DueTime|PercentDone|Units"));
			data.fields.put("customfield_19998", field("customfield_19998", "PercentDone", "float"));
			data.fields.put("customfield_19999", field("customfield_19999", "Units", "textfield"));
		}
		try {
			String page = page("admin", null, "/action/configurePage");
			assertTrue(page, page.contains("<p>Hello "));
			// The empty list item sits between the messages for DueTime and Units, where
			// PercentDone, which has the right type, would be reported.
			assertTrue(page, page.contains("<li>Number Type Custom Field DueTime is missing, please add it in administrator page!</li>\n<li></li>\n"
					+ "<li>Wrong type of Custom Field Units, please change it to Number Type!</li>"));
		} finally {
			synchronized (data) {
				// The pattern matches exactly customfield_19998 and customfield_19999, the two ids
				// added above.
				data.fields.keySet().removeIf(id -> id.matches("customfield_1999[89]"));
			}
		}
	}

	@Test
	public void theSharedViewsPageListsModulesUserAndEachUsersFilters() throws Exception {
		JSONObject gantt = gantt(page("admin", null, "/action/shareContext"));
		JSONArray modules = gantt.getJSONArray("allModules");
		// The first module is p-ts, the same moduleId the Team Schedule page carries.
		assertEquals("p-ts", modules.getJSONObject(0).getString("moduleId"));
		assertEquals(12, modules.size());
		assertEquals("Ada Admin", gantt.getJSONObject("defaultUser").getString("dispalyName"));
		for (Object o : gantt.getJSONArray("nameFilters")) {
			JSONObject userFilters = (JSONObject) o;
			// Per user, the expected filter names: one filter for alice, one for admin, none for
			// anyone else.
			String expected = userFilters.getString("user").equals("alice") ? "[\"Open shop work\"]"
					: userFilters.getString("user").equals("admin") ? "[\"Demo 1.1\"]" : "[]";
			// The regex reduces each filter object to its quoted name, so [{"id":1,"name":"Demo
			// 1.1"}] becomes ["Demo 1.1"] and the other fields of a filter play no part; it only
			// works on filter objects that contain no nested braces.
			assertEquals(userFilters.toString(), expected, JSONArray.fromObject(userFilters.get("filters")).toString().replaceAll(
					"\\{[^}]*\"name\":(\"[^\"]*\")[^}]*\\}", "$1"));
		}
	}

	@Test
	public void projectTabPagesCarryTheirStartUpDataAndAnInvalidLicence() throws Exception {
		// Each pair holds a page path and the moduleId that the page's start-up data must carry.
		String[][] tabs = { { "/action/timePlan", "p-pj" }, { "/action/progressTracking", "t-pj" }, { "/action/reporterTracking", "r-tr" } };
		for (String[] tab : tabs) {
			String page = page("bob", "OPS", tab[0]);
			JSONObject gantt = gantt(page);
			JSONObject system = gantt.getJSONObject("systemData");
			assertEquals(tab[1], system.getString("moduleId"));
			// bob opens every tab in project OPS, whose id 10001 is the module's context data.
			assertEquals(10001, system.getLong("moduleContextData"));
			assertEquals("bob", system.getString("currentUser"));
			// the stand-in's site holds no valid licence of the add-on
			assertFalse(gantt.getBoolean("valid") || gantt.getBoolean("activated"));
			assertTrue(gantt.getBoolean("maintainExpired"));
			assertEquals(0, gantt.getInt("remainDays"));
			assertTrue(page, page.contains("<p class=\"gantt-license\">"));
		}
	}

	@Test
	public void theTeamSchedulePageCarriesTheUsersAndNoTasks() throws Exception {
		String page = page("alice", null, "/action/teamSchedule");
		JSONObject gantt = gantt(page);
		assertEquals("p-ts", gantt.getString("moduleId"));
		// The query selects tasks assigned to the user who opened the page.
		assertTrue(gantt.getString("query"), gantt.getString("query").startsWith("assignee in (\"alice\")"));
		assertEquals("alice", gantt.getJSONObject("systemData").getString("currentUser"));
		assertTrue(gantt.getJSONObject("fullSystemData").has("calendars"));
		assertFalse(gantt.getBoolean("valid") || gantt.getBoolean("activated"));
		assertTrue(page.contains("<p class=\"gantt-license\">"));
		// Comparing the exact string also fixes the order of the keys tasks, links and taskCount.
		assertEquals("{\"tasks\":[],\"links\":[],\"taskCount\":0}", gantt.getJSONObject("ganttData").toString());
	}

	@Test
	public void theProfileFormSavesTheCachePreferencePerUser() throws Exception {
		try (WebClient browser = new WebClient()) {
			HtmlForm form = form(browser, "carol", "/action/userProfile");
			// The cache is on by default.
			assertTrue(form.getInputByName("cacheEnabled").isChecked());
			form.getInputByName("cacheEnabled").setChecked(false);
			save(form);
			assertFalse(form(browser, "carol", "/action/userProfile").getInputByName("cacheEnabled").isChecked());
			// profile.vm writes nothing between the id and ">" when the preference is off, and
			// "checked" when it is on.
			assertTrue(page("carol", null, "/action/profile.vm").contains("id=\"cacheEnabled\" >"));
			// The stored preference reaches the start-up data of the project pages as
			// systemData.cacheEnabled.
			assertFalse(gantt(page("carol", "DEMO", "/action/timePlan")).getJSONObject("systemData").getBoolean("cacheEnabled"));
			// bob's preference is unchanged, so the value is kept per user.
			assertTrue(form(browser, "bob", "/action/userProfile").getInputByName("cacheEnabled").isChecked());

			// Turns the cache back on, so carol's preference ends as it began.
			form = form(browser, "carol", "/action/userProfile");
			form.getInputByName("cacheEnabled").setChecked(true);
			save(form);
			assertTrue(form(browser, "carol", "/action/userProfile").getInputByName("cacheEnabled").isChecked());
			assertTrue(page("carol", null, "/action/profile.vm").contains("id=\"cacheEnabled\" checked>"));
		}
	}

	/** The form of the page as a browser shows it when Jira opens the page for the user. */
	private static HtmlForm form(WebClient browser, String user, String path) throws Exception {
		// pageUrl builds the signed URL Jira would open; the first form on the page is the one the
		// tests fill in.
		HtmlPage page = browser.getPage(jira.pageUrl(user, null, path));
		return page.getForms().get(0);
	}

	/**
	 * Submits the form with its button, as the user does: the page sends it with its gantt-token
	 * (which lets it through once the page's JWT has expired), and the servlet answers 200.
	 */
	private static void save(HtmlForm form) throws Exception {
		// The wrapper must sit on the same client that loaded the page to see the request sent by
		// the click.
		WebClient browser = form.getPage().getWebClient();
		List<WebResponse> sent = new ArrayList<WebResponse>();
		// Creating the wrapper installs it as the client's connection, so every later request
		// passes through getResponse and the instance need not be kept.
		new WebConnectionWrapper(browser) {
			@Override
			public WebResponse getResponse(WebRequest request) throws IOException {
				WebResponse response = super.getResponse(request);
				// Every response is recorded, whatever the request, so the check on the count also
				// catches extra requests.
				sent.add(response);
				return response;
			}
		};
		((HtmlButton) form.getElementsByTagName("button").get(0)).click();
		// The page's script may send the form in the background, so the count is taken only after
		// waiting up to 10 seconds for that work.
		browser.waitForBackgroundJavaScript(10000);
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).getWebRequest().getAdditionalHeaders().containsKey("gantt-token"));
		assertEquals(200, sent.get(0).getStatusCode());
		assertEquals("", sent.get(0).getContentAsString());
	}

	/** A custom field as the stand-in keeps it. */
	private static org.codehaus.jettison.json.JSONObject field(String id, String name, String kind) throws Exception {
		// The type is the prefix of Jira's built-in custom field types plus kind, so "float" gives
		// "com.atlassian.jira.plugin.system.customfieldtypes:float".
		return new org.codehaus.jettison.json.JSONObject().put("id", id).put("name", name).put("type",
				"com.atlassian.jira.plugin.system.customfieldtypes:" + kind);
	}

	private static boolean shouldDisplayProject(String user, String project) throws Exception {
		// Reads shouldDisplay from the JSON the condition returns for the user in that project.
		return JSONObject.fromObject(page(user, project, "/action/displayProjectCondition")).getBoolean("shouldDisplay");
	}
}
