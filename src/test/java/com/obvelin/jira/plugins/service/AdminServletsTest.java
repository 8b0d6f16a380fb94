package com.obvelin.jira.plugins.service;

import static com.obvelin.jira.interceptor.WebHookServletTest.servlet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import com.obvelin.jira.interceptor.InstalledAddonTestBase;
import com.obvelin.jira.interceptor.WebHookServletTest;

/**
 * The admin lists the enabled users and manages the views shared with users and groups; the
 * user/group autocomplete. Each through its servlet, called from a page of the add-on as the
 * browser does (the settings and profile forms are in PagesTest).
 */
public class AdminServletsTest extends InstalledAddonTestBase {

	@Test
	public void loadAllListsTheEnabledUsers() throws Exception {
		assertEquals(4, JSONArray.fromObject(servlet("admin", "context?operation=LOAD_ALL")).size());
		servlet("admin", "general?allUsers=false&specifyUsers=bob;carol;nobody");
		try {
			assertEquals("{\"bob\":\"Bob Baker\",\"carol\":\"Carol Clark\"}", users(servlet("admin", "context?operation=LOAD_ALL")));
		} finally {
			servlet("admin", "general?allUsers=true&specifyUsers=");
		}
	}

	@Test
	public void sharedViewsAreAddedConfiguredAndDeleted() throws Exception {
		try {
			assertEquals("[{\"context\":\"Team\",\"groups\":[],\"users\":[{\"name\":\"admin\",\"checked\":true}],\"filters\":[]}]",
					timePlanContexts(servlet("admin", "contextShare?operation=ADD_CONTEXT&moduleId=p-pj&context=Team")));
			String groups = "[{\"name\":\"developers\",\"checked\":true}]";
			String filters = "[{\"id\":10000,\"name\":\"Open shop work\"}]";
			String saved = timePlanContexts(servlet("admin", "contextShare?operation=SAVE_CONTEXT&moduleId=p-pj&context=Team&groups=" + enc(groups)
					+ "&users=%5B%5D&nameFilter=" + enc(filters)));
			assertEquals("[{\"context\":\"Team\",\"groups\":" + groups + ",\"users\":[],\"filters\":" + filters + "}]", saved);
			servlet("admin", "contextShare?operation=ADD_CONTEXT&moduleId=p-pj&context=Ops");
			assertEquals("Team", JSONArray.fromObject(timePlanContexts(servlet("admin", "contextShare?operation=DEL_CONTEXT&moduleId=p-pj&context=Ops")))
					.getJSONObject(0).getString("context"));
			assertEquals("[]", timePlanContexts(servlet("admin", "contextShare?operation=DEL_MODULE&moduleId=;p-pj")));
			// the deleted view's settings went with it: the same name starts afresh
			assertTrue(timePlanContexts(servlet("admin", "contextShare?operation=ADD_CONTEXT&moduleId=p-pj&context=Team")).contains("\"groups\":[]"));
		} finally {
			servlet("admin", "contextShare?operation=DEL_MODULE&moduleId=p-pj");
		}
	}

	@Test
	public void changeOwnerListsTheFiltersTheUserOwns() throws Exception {
		JSONArray filters = JSONArray.fromObject(servlet("admin", "contextShare?operation=CHANGE_OWNER&currentUser=alice"));
		assertEquals(1, filters.size());
		assertEquals("Open shop work", filters.getJSONObject(0).getString("name"));
	}

	@Test
	public void autoSearchPagesUsersAndGroupsAsJsonp() throws Exception {
		String first = servlet("bob", "autoSearch?type=USER&query=a&start=0&limit=2&callback=cb");
		assertTrue(first, first.startsWith("cb(") && first.endsWith(");"));
		JSONObject page1 = JSONObject.fromObject(first.substring(3, first.length() - 2));
		assertEquals("3", page1.getString("totalCount"));
		JSONObject page2 = JSONObject.fromObject(jsonp(servlet("bob", "autoSearch?type=USER&query=a&start=2&limit=2&callback=cb")));
		// display names hold the query, case-sensitive: "Alice Archer" does not
		assertEquals("{\"admin\":\"Ada Admin\",\"bob\":\"Bob Baker\",\"carol\":\"Carol Clark\"}",
				users(page1.getJSONArray("jsonDatas").toString().replace("]", ",") + page2.getJSONArray("jsonDatas").toString().substring(1)));
		JSONObject groups = JSONObject.fromObject(jsonp(servlet("bob", "autoSearch?type=GROUP&query=e&start=0&limit=5&callback=cb&system=true")));
		assertEquals("{\"developers\":\"developers\",\"jira-users\":\"jira-users\"}", users(groups.getString("jsonDatas")));
		// a callback that is no function name is refused, not echoed into the script
		java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(WebHookServletTest.addonUrl()
				+ "/servlet/autoSearch?type=USER&query=a&start=0&limit=2&callback=cb(0)").openConnection();
		con.setRequestProperty("Referer", jira.pageUrl("bob", "DEMO", "/action/general"));
		assertEquals(400, con.getResponseCode());
	}

	private static String enc(String value) {
		return java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8);
	}

	private static String jsonp(String body) {
		return body.substring(body.indexOf('(') + 1, body.lastIndexOf(')'));
	}

	/** [{id, name}, ...] as {id: name} in id order. */
	private static String users(String array) {
		java.util.TreeMap<String, String> map = new java.util.TreeMap<String, String>();
		for (Object o : JSONArray.fromObject(array)) {
			map.put(((JSONObject) o).getString("id"), ((JSONObject) o).getString("name"));
		}
		return JSONObject.fromObject(map).toString();
	}

	/** The shared contexts of Time Plan in the modules JSON the share servlet answers. */
	private static String timePlanContexts(String modules) {
		for (Object o : JSONArray.fromObject(modules)) {
			if ("p-pj".equals(((JSONObject) o).getString("moduleId"))) {
				return ((JSONObject) o).getJSONArray("contexts").toString();
			}
		}
		return null;
	}
}
