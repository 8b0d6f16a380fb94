package com.obvelin.jira.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvelin.jira.ondemand.JiraConnectionInfo;
import com.obvelin.jira.ondemand.JsonFileStorage;
import com.obvelin.jira.ondemand.WebAppConfig;
import com.obvelin.jira.ondemand.rest.PluginConstants;
import com.obvelin.jira.ondemand.rest.RestAdapterFactory;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.stubjira.StubJira;

/**
 * Jira installs the add-on (the lifecycle "installed" callback registers the tenant in
 * jira_server.json), enables it (answered, nothing stored) and uninstalls it (the tenant is removed). The add-on runs in an embedded
 * Jetty as web.xml joins it, the stand-in Jira plays Jira's part.
 */
public class WebHookServletTest {

	private static Server addon;
	private static StubJira jira;

	/** Starts the add-on (src/main/webapp at /ganttconnect) and a stand-in Jira pointing at it, both on free ports. */
	public static StubJira startAddonAndJira() throws Exception {
		addon = new Server(new InetSocketAddress("localhost", 0));
		WebAppContext app = new WebAppContext("src/main/webapp", PluginConstants.GANTT_CONTEXT_PATH);
		app.setThrowUnavailableOnStartupException(true);
		addon.setHandler(app);
		addon.start();
		return StubJira.start(0, "/jira", "stubs/jira-seed.json", addonUrl());
	}

	public static String addonUrl() {
		return "http://localhost:" + ((ServerConnector) addon.getConnectors()[0]).getLocalPort() + PluginConstants.GANTT_CONTEXT_PATH;
	}

	public static void stopAddonAndJira() throws Exception {
		StubJira.stop();
		addon.stop();
	}

	/** Starts both as startAddonAndJira does and installs the add-on in the stand-in Jira (the tenant registered). */
	public static StubJira installAddon() throws Exception {
		StubJira jira = startAddonAndJira();
		assertEquals(200, jira.install());
		return jira;
	}

	/** Uninstalls the add-on from the stand-in Jira and stops both. */
	public static void uninstallAddon() throws Exception {
		StubJira.get().uninstall();
		stopAddonAndJira();
	}

	/** Binds the thread to the installed tenant and the user, as the filters bind a request. */
	public static void bind(String user) {
		StubJira jira = StubJira.get();
		JiraConnectionInfo c = new JiraConnectionInfo();
		c.setClientKey(jira.getClientKey());
		c.setUserId(user);
		c.setHost(jira.getBaseUrl().replace("/jira", ""));
		c.setContextPath("/jira");
		GanttAppContext.getInstance().setJiraConnectionInfo(c);
	}

	/** What the filters do at the end of a request. */
	public static void unbind() {
		RestAdapterFactory.getInstance().clear();
		GanttAppContext.getInstance().clear();
	}

	/** The page as Jira opens it for the user (and project). */
	public static String page(String user, String project, String path) throws Exception {
		return get(StubJira.get().pageUrl(user, project, path), null);
	}

	/** GET of an add-on servlet by the user, from a page of the add-on (the Referer). */
	public static String servlet(String user, String pathAndQuery) throws Exception {
		return servletFrom(StubJira.get().pageUrl(user, "DEMO", "/action/general"), pathAndQuery);
	}

	/** GET of an add-on servlet from the page at the URL (the Referer). */
	public static String servletFrom(String referer, String pathAndQuery) throws Exception {
		return get(addonUrl() + "/servlet/" + pathAndQuery, referer);
	}

	/** The object the page hands to its script (var GANTT = {...};). */
	public static JSONObject gantt(String page) {
		int start = page.indexOf("var GANTT = ") + 12;
		return JSONObject.fromObject(page.substring(start, page.indexOf("};", start) + 1));
	}

	/** The answer of a GET (with the Referer, may be null), which must be 200. */
	public static String get(String url, String referer) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if (referer != null) {
			con.setRequestProperty("Referer", referer);
		}
		assertEquals(url, 200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/** POST of a JSON body to the add-on's webhook of the event, signed by the JWT if not null; the status. */
	public static int post(String event, String body, String jwt) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(addonUrl() + "/webhook/" + event).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json");
		if (jwt != null) {
			con.setRequestProperty("Authorization", "JWT " + jwt);
		}
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return con.getResponseCode();
	}

	@BeforeClass
	public static void start() throws Exception {
		jira = startAddonAndJira();
	}

	@AfterClass
	public static void stop() throws Exception {
		stopAddonAndJira();
	}

	@Test
	public void installRegistersTheTenantAndUninstallRemovesIt() throws Exception {
		assertEquals(200, jira.install());
		assertEquals(jira.getSharedSecret(), WebAppConfig.getInstance().getSharedSecret(jira.getClientKey()));
		JSONObject stored = storedTenant(jira.getClientKey());
		assertNotNull(stored);
		assertEquals(jira.getBaseUrl(), stored.getString("baseUrl"));
		assertEquals(jira.getSharedSecret(), stored.getString("sharedSecret"));

		assertEquals(200, jira.uninstall());
		assertNull(WebAppConfig.getInstance().getSharedSecret(jira.getClientKey()));
		assertNull(storedTenant(jira.getClientKey()));
	}

	@Test
	public void twoInstalledSitesKeepTheirSettingsInTheirOwnFiles() throws Exception {
		StubJira first = jira;
		assertEquals(200, first.install());
		servlet("admin", "general?dateFormat=dd.MM.yyyy");
		jira = StubJira.start(0, "/second", "stubs/jira-seed.json", addonUrl()); // the first site stops answering
		assertEquals(200, jira.install());
		servlet("admin", "general?dateFormat=d-M-yy");
		String firstFile = new JsonFileStorage().loadJsonObject(first.getClientKey()).toString();
		assertTrue(firstFile, firstFile.contains("dd.MM.yyyy") && !firstFile.contains("d-M-yy"));
		assertTrue(new JsonFileStorage().loadJsonObject(jira.getClientKey()).toString().contains("d-M-yy"));
		first.uninstall();
		jira.uninstall();
	}

	@Test
	public void anInstallBodyThatIsNotJsonIsRefused() throws Exception {
		assertEquals(500, post("installed", "not json", null));
	}

	@Test
	public void theEnabledCallbackIsAnsweredAndRegistersNothing() throws Exception {
		String body = "{\"key\":\"" + StubJira.ADDON_KEY + "\",\"clientKey\":\"jira:enabled-only\",\"sharedSecret\":\"s\",\"eventType\":\"enabled\"}";
		assertEquals(200, post("remote_plugin_enabled", body, null));
		assertNull(WebAppConfig.getInstance().getSharedSecret("jira:enabled-only"));
		assertNull(storedTenant("jira:enabled-only"));
	}

	/** The tenant's entry in jira_server.json of the data folder the add-on writes to, or null. */
	private static JSONObject storedTenant(String clientKey) throws Exception {
		JSONArray tenants = new JsonFileStorage().loadJsonArray("jira_server.json");
		for (int i = 0; i < tenants.size(); i++) {
			if (clientKey.equals(tenants.getJSONObject(i).optString("clientKey"))) {
				return tenants.getJSONObject(i);
			}
		}
		return null;
	}
}
