package com.obvelin.jira.ondemand.rest.auth;

import static com.obvelin.jira.interceptor.WebHookServletTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.exception.JwtExpiredException;
import com.atlassian.jwt.exception.JwtInvalidClaimException;
import com.obvelin.jira.interceptor.InstalledAddonTestBase;
import com.obvelin.jira.interceptor.WebHookServletTest;
import com.obvelin.jira.ondemand.rest.PluginConstants;

/**
 * A page that Jira opens in its iframe carries a JWT signed with the tenant's shared secret;
 * the add-on lets it in, and refuses it when the path or the query differ or when it has expired
 * beyond the add-on's leeway.
 */
public class JwtAuthenticationHandlerTest extends InstalledAddonTestBase {

	private static final String PAGE = "/action/userProfile";
	/** What the filters answer instead of the page when they refuse the request. */
	private static final String BLOCKED = "location.href='../update.html'";

	@Test
	public void thePageJiraOpensPassesTheActionFilter() throws Exception {
		String url = jira.pageUrl("alice", "DEMO", PAGE);
		String page = get(url, null);
		assertTrue(page, page.contains("<title>Gantt chart profile</title>"));
		assertTrue(get(url.replace("user_id=alice", "user_id=bob"), null).contains(BLOCKED));
	}

	@Test
	public void aJwtForAnotherPathIsRefused() throws Exception {
		String url = jira.pageUrl("alice", "DEMO", PAGE);
		assertThrows(JwtInvalidClaimException.class, () -> authenticate(url.replace(PAGE + "?", "/action/general?")));
	}

	@Test
	public void anExpiredJwtIsRefused() {
		// the add-on allows 30 seconds of clock leeway (JwtAuthenticationHandler.ACCEPT_TIMEOUT_SECONDS)
		long anHourAgo = System.currentTimeMillis() / 1000 - 3600;
		assertThrows(JwtExpiredException.class, () -> authenticate(signedUrl(jira.getSharedSecret(), anHourAgo)));
	}

	@Test
	public void aPageWhoseJwtExpiredStillKeepsItsConnectionAliveButCallsNothingElse() throws Exception {
		long sixDaysAgo = System.currentTimeMillis() / 1000 - 6 * 24 * 3600;
		String expiredPage = signedUrl(jira.getSharedSecret(), sixDaysAgo);
		assertEquals("", get(WebHookServletTest.addonUrl() + PluginConstants.PRO_KEEP_ALIVE_URL, expiredPage));
		assertTrue(get(WebHookServletTest.addonUrl() + "/servlet/userProfile?cacheEnabled=false", expiredPage).contains(BLOCKED));
		// the keep-alive still checks the signature
		String otherSecret = signedUrl("a-secret-nobody-knows-of-32-bytes", sixDaysAgo);
		assertTrue(get(WebHookServletTest.addonUrl() + PluginConstants.PRO_KEEP_ALIVE_URL, otherSecret).contains(BLOCKED));
	}

	@Test
	public void anAjaxCallOfAPageWhoseJwtExpiredPassesWithThePagesGanttToken() throws Exception {
		String token = WebHookServletTest.gantt(WebHookServletTest.page("alice", "DEMO", "/action/timePlan")).getString("ganttToken");
		String expiredPage = signedUrl(jira.getSharedSecret(), System.currentTimeMillis() / 1000 - 3600);
		HttpURLConnection con = (HttpURLConnection) new URL(WebHookServletTest.addonUrl() + "/servlet/userProfile?cacheEnabled=false").openConnection();
		con.setRequestProperty("Referer", expiredPage);
		con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
		con.setRequestProperty("gantt-token", token);
		assertEquals("", new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Checks the JWT of a page URL as JiraServletFilter checks that of the Referer. */
	private static Jwt authenticate(String url) throws Exception {
		URI uri = new URI(url);
		Map<String, String[]> params = JwtAuthenticationHandler.constructParameterMap(uri);
		return JwtAuthenticationHandler.authenticateJwt(params.get("jwt")[0], uri, params, PluginConstants.GANTT_CONTEXT_PATH);
	}

	/** The page URL with a JWT of the tenant signed with the given secret, expiring at exp. */
	private static String signedUrl(String secret, long exp) {
		String host = jira.getBaseUrl().replace("/jira", "");
		String jwt = JwtAuthenticationHandler.buildJwt(jira.getClientKey(), secret, "alice", exp - 180, exp, "GET", PAGE,
				"user_id", "alice", "cp", "/jira", "xdm_e", host);
		return WebHookServletTest.addonUrl() + PAGE + "?user_id=alice&cp=%2Fjira&xdm_e=" + host + "&jwt=" + jwt;
	}
}
