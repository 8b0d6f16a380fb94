package com.obvelin.jira.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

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

import com.obvelin.jira.ondemand.JsonFileStorage;
import com.obvelin.jira.ondemand.WebAppConfig;
import com.obvelin.jira.ondemand.rest.PluginConstants;
import com.obvelin.stubjira.StubJira;

/**
 * Jobs: Jira installs the add-on (the lifecycle "installed" callback registers the tenant in
 * jira_server.json) and uninstalls it (the tenant is removed). The add-on runs in an embedded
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
	public void anInstallBodyThatIsNotJsonIsRefused() throws Exception {
		assertEquals(500, post("installed", "not json"));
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

	private static int post(String event, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(addonUrl() + "/webhook/" + event).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return con.getResponseCode();
	}
}
