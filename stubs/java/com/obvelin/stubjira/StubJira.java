/*
 * Stand-in for Jira Cloud: a plain Jira to run the add-on against (not a product, a test fixture).
 * It serves the REST calls the add-on makes (Jira REST v2 shapes, data in memory from a seed file,
 * see JiraData and Jql), accepts only calls carrying a JWT of the installed add-on, posts the
 * lifecycle "installed"/"uninstalled" callbacks to the add-on and hands out signed page URLs.
 *
 * Settings (system properties, or program arguments name=value): stubjira.port (2990),
 * stubjira.contextPath (/jira), stubjira.seed (stubs/jira-seed.json), stubjira.addonUrl
 * (http://localhost:8080/ganttconnect).
 * Commands: GET /stub/install, GET /stub/uninstall, GET /stub/page?user=&project=&path=/action/timePlan
 */
package com.obvelin.stubjira;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONTokener;

import com.atlassian.jwt.CanonicalHttpRequest;
import com.atlassian.jwt.SigningAlgorithm;
import com.atlassian.jwt.core.HttpRequestCanonicalizer;
import com.atlassian.jwt.core.writer.JsonSmartJwtJsonBuilder;
import com.atlassian.jwt.core.writer.NimbusJwtWriterFactory;
import com.atlassian.jwt.writer.JwtJsonBuilder;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.obvelin.stubjira.JiraData.Issue;
import com.obvelin.stubjira.JiraData.JiraError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubJira {

	/** The add-on key: the issuer of the JWTs the add-on sends. */
	public static final String ADDON_KEY = "com.obvelin.jira.plugins.jira-ganttchart-project";

	private static StubJira running;

	private final HttpServer server;
	private final ExecutorService executor;
	private final String contextPath;
	private final String addonUrl;
	private final String hostUrl;
	private final JiraData data;
	private final String clientKey;
	private final String sharedSecret;
	private final String publicKey;
	private volatile boolean installed;

	/** An answer: status and body (JSONObject, JSONArray, String or null). */
	static class Reply {
		final int status;
		final Object body;

		Reply(int status, Object body) {
			this.status = status;
			this.body = body;
		}
	}

	private StubJira(int port, String contextPath, String seedFile, String addonUrl) throws Exception {
		this.contextPath = contextPath.equals("/") ? "" : contextPath;
		this.addonUrl = addonUrl.replaceAll("/+$", "");
		server = HttpServer.create(new InetSocketAddress("localhost", port), 50);
		hostUrl = "http://localhost:" + server.getAddress().getPort();
		data = new JiraData(seedFile, getBaseUrl());
		clientKey = "jira:" + UUID.nameUUIDFromBytes(getBaseUrl().getBytes(StandardCharsets.UTF_8));
		byte[] secret = new byte[32];
		new SecureRandom().nextBytes(secret);
		sharedSecret = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(2048);
		publicKey = Base64.getEncoder().encodeToString(rsa.generateKeyPair().getPublic().getEncoded());
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	/** Starts the stand-in (port 0 picks a free port); it does not install the add-on: call install(). */
	public static synchronized StubJira start(int port, String contextPath, String seedFile, String addonUrl) throws Exception {
		stop();
		StubJira s = new StubJira(port, contextPath, seedFile, addonUrl);
		s.server.start();
		running = s;
		return s;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			running.executor.shutdownNow();
			running = null;
		}
	}

	/** The running stand-in, or null. */
	public static StubJira get() {
		return running;
	}

	public JiraData getData() {
		return data;
	}

	/** Jira's base URL: scheme, host, port and context path. */
	public String getBaseUrl() {
		return hostUrl + contextPath;
	}

	public String getClientKey() {
		return clientKey;
	}

	public String getSharedSecret() {
		return sharedSecret;
	}

	public boolean isInstalled() {
		return installed;
	}

	// ---------------------------------------------------------------- lifecycle and pages

	/** Posts the "installed" callback to the add-on; answers its HTTP status. */
	public int install() throws IOException {
		int status = lifecycle("installed");
		installed = status >= 200 && status < 300;
		return status;
	}

	/** Posts the "uninstalled" callback; the add-on's JWTs are refused from then on. */
	public int uninstall() throws IOException {
		installed = false;
		return lifecycle("uninstalled");
	}

	private int lifecycle(String event) throws IOException {
		JSONObject payload = JiraData.obj("key", ADDON_KEY, "clientKey", clientKey, "publicKey", publicKey, "sharedSecret", sharedSecret,
				"serverVersion", "100000", "pluginsVersion", "1.0.0-stub", "baseUrl", getBaseUrl(), "productType", "jira",
				"description", "Stand-in Jira at " + getBaseUrl(), "eventType", event);
		String path = "/webhook/" + event;
		HttpURLConnection con = (HttpURLConnection) new URL(addonUrl + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json");
		// The callback is signed HS256 with the same shared secret its body hands over, while Jira
		// Cloud signs install and uninstall callbacks with an RS256 key published by Atlassian.
		con.setRequestProperty("Authorization", "JWT " + sign(null, "POST", path, new LinkedHashMap<String, String[]>()));
		try (OutputStream out = con.getOutputStream()) {
			out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
		}
		int status = con.getResponseCode();
		con.disconnect();
		System.out.println("[stubjira] " + event + " -> " + addonUrl + path + ": HTTP " + status);
		return status;
	}

	/**
	 * The URL of an add-on page as Jira opens it for the user (and project, key or id, may be null):
	 * the add-on URL + path with Jira's parameters and a JWT whose qsh covers them.
	 */
	public String pageUrl(String user, String project, String path) throws Exception {
		JSONObject u = data.user(user);
		Map<String, String[]> params = new LinkedHashMap<String, String[]>();
		String pagePath = path;
		if (path.contains("?")) {
			pagePath = path.substring(0, path.indexOf('?'));
			params.putAll(parseQuery(path.substring(path.indexOf('?') + 1)));
		}
		String module = pagePath.substring(pagePath.lastIndexOf('/') + 1);
		params.put("xdm_e", new String[] { hostUrl });
		params.put("xdm_c", new String[] { "channel-" + ADDON_KEY + "__" + module });
		params.put("cp", new String[] { contextPath });
		params.put("xdm_deprecated_addon_key_do_not_use", new String[] { ADDON_KEY });
		params.put("lic", new String[] { "none" });
		params.put("loc", new String[] { "en-US" });
		params.put("tz", new String[] { u.optString("timeZone", "UTC") });
		// Both parameters, and the JWT subject signed below, carry the plain user name here. Jira
		// Cloud sends neither user_id nor user_key and uses an account id as the subject.
		params.put("user_id", new String[] { user });
		params.put("user_key", new String[] { user });
		if (project != null && !project.isEmpty()) {
			JSONObject p = data.project(project);
			params.put("ctx_project_id", new String[] { p.optString("id") });
			params.put("ctx_project_key", new String[] { p.optString("key") });
		}
		String jwt = sign(user, "GET", pagePath, params);
		StringBuilder url = new StringBuilder(addonUrl).append(pagePath).append('?');
		for (Map.Entry<String, String[]> e : params.entrySet()) {
			for (String v : e.getValue()) {
				url.append(encode(e.getKey())).append('=').append(encode(v)).append('&');
			}
		}
		return url.append("jwt=").append(jwt).toString();
	}

	/** A JWT as Jira signs it toward the add-on: iss = clientKey, HS256 with the shared secret, qsh of the request. */
	String sign(String subject, String method, String path, Map<String, String[]> params) {
		try {
			long now = System.currentTimeMillis() / 1000;
			JwtJsonBuilder b = new JsonSmartJwtJsonBuilder().issuer(clientKey).issuedAt(now).expirationTime(now + 180);
			if (subject != null) {
				b.subject(subject);
			}
			b.queryHash(HttpRequestCanonicalizer.computeCanonicalRequestHash(canonical(method, path, params)));
			return new NimbusJwtWriterFactory().macSigningWriter(SigningAlgorithm.HS256, sharedSecret).jsonToJwt(b.build());
		} catch (Exception e) {
			throw new IllegalStateException("cannot sign a JWT", e);
		}
	}

	static CanonicalHttpRequest canonical(final String method, final String path, final Map<String, String[]> params) {
		return new CanonicalHttpRequest() {
			@Override
			public String getMethod() {
				return method;
			}

			@Override
			public String getRelativePath() {
				return path;
			}

			@Override
			public Map<String, String[]> getParameterMap() {
				return params;
			}
		};
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String[]> query = parseQuery(ex.getRequestURI().getRawQuery());
			String body = read(ex.getRequestBody());
			if (path.startsWith("/stub/")) {
				reply = command(path, query);
			} else if (path.startsWith(contextPath + "/rest/")) {
				String rel = path.substring(contextPath.length());
				String user = authenticate(ex, rel, query);
				synchronized (data) {
					reply = rest(ex.getRequestMethod().toUpperCase(), rel, first(query), body, user);
				}
			} else {
				reply = new Reply(404, error("Not found: " + path));
			}
		} catch (JiraError e) {
			reply = new Reply(e.status, error(e.getMessage()));
		} catch (JSONException | ClassCastException e) {
			reply = new Reply(400, error("Bad request: " + e.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, error(e.toString()));
		}
		if (reply.status == 302) {
			ex.getResponseHeaders().set("Location", (String) reply.body);
			ex.sendResponseHeaders(302, -1);
		} else if (reply.body == null) {
			ex.sendResponseHeaders(reply.status, -1);
		} else {
			byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
			boolean json = reply.body instanceof JSONObject || reply.body instanceof JSONArray;
			ex.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + ";charset=UTF-8");
			ex.sendResponseHeaders(reply.status, bytes.length);
			ex.getResponseBody().write(bytes);
		}
		ex.close();
	}

	private static JSONObject error(String message) {
		return JiraData.obj("errorMessages", Arrays.asList(message), "errors", new JSONObject());
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static Map<String, String[]> parseQuery(String raw) throws UnsupportedEncodingException {
		Map<String, String[]> res = new LinkedHashMap<String, String[]>();
		if (raw == null || raw.isEmpty()) {
			return res;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			String[] old = res.get(name);
			String[] values = old == null ? new String[1] : Arrays.copyOf(old, old.length + 1);
			values[values.length - 1] = value;
			res.put(name, values);
		}
		return res;
	}

	private static Map<String, String> first(Map<String, String[]> query) {
		Map<String, String> res = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String[]> e : query.entrySet()) {
			res.put(e.getKey(), e.getValue()[0]);
		}
		return res;
	}

	private static String encode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * Checks "Authorization: JWT token": issued by the installed add-on, HS256 with the shared secret,
	 * not expired, qsh matching method + path + query. Answers the acting user (the JWT subject, else
	 * the user_id parameter; null is the add-on itself).
	 */
	private String authenticate(HttpExchange ex, String rel, Map<String, String[]> query) throws Exception {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("JWT ")) {
			throw new JiraError(401, "Authorization: JWT required");
		}
		JWSObject jws;
		JWTClaimsSet claims;
		try {
			jws = JWSObject.parse(header.substring(4).trim());
			claims = JWTClaimsSet.parse(jws.getPayload().toJSONObject());
		} catch (Exception e) {
			throw new JiraError(401, "Unreadable JWT: " + e.getMessage());
		}
		if (!installed || !ADDON_KEY.equals(claims.getIssuer())) {
			throw new JiraError(401, "JWT issuer '" + claims.getIssuer() + "' is not an installed add-on");
		}
		if (!JWSAlgorithm.HS256.equals(jws.getHeader().getAlgorithm()) || !jws.verify(new MACVerifier(sharedSecret))) {
			throw new JiraError(401, "JWT signature does not match the shared secret");
		}
		Date exp = claims.getExpirationTime();
		if (exp == null || exp.getTime() + 30000 < System.currentTimeMillis()) {
			throw new JiraError(401, "JWT expired");
		}
		String qsh = HttpRequestCanonicalizer.computeCanonicalRequestHash(canonical(ex.getRequestMethod().toUpperCase(), rel, query));
		if (!qsh.equals(claims.getCustomClaim("qsh"))) {
			throw new JiraError(401, "JWT qsh does not match the request");
		}
		String user = claims.getSubject();
		if ((user == null || user.isEmpty()) && query.containsKey("user_id")) {
			user = query.get("user_id")[0];
		}
		return user == null || user.isEmpty() ? null : user;
	}

	private Reply command(String path, Map<String, String[]> query) throws Exception {
		Map<String, String> q = first(query);
		switch (path) {
		case "/stub/install":
			return new Reply(200, "installed: HTTP " + install() + " from " + addonUrl);
		case "/stub/uninstall":
			return new Reply(200, "uninstalled: HTTP " + uninstall() + " from " + addonUrl);
		case "/stub/page":
			return new Reply(302, pageUrl(q.getOrDefault("user", "admin"), q.get("project"), q.getOrDefault("path", "/")));
		default:
			throw new JiraError(404, "Unknown command " + path);
		}
	}

	// ---------------------------------------------------------------- REST

	private static Set<String> csv(String s) {
		Set<String> res = new HashSet<String>();
		for (String p : s == null ? new String[0] : s.split(",")) {
			if (!p.trim().isEmpty()) {
				res.add(p.trim());
			}
		}
		return res;
	}

	private boolean canBrowse(String user) {
		return user == null || data.hasPermission(user, "BROWSE");
	}

	/** Users whose name, display name or e-mail starts with the search text (all for null) and who hold the permission. */
	private JSONArray usersWith(String search, String permission) {
		JSONArray res = new JSONArray();
		for (JSONObject u : data.users.values()) {
			String name = u.optString("name");
			boolean match = search == null || name.toLowerCase().startsWith(search.toLowerCase())
					|| u.optString("displayName").toLowerCase().startsWith(search.toLowerCase())
					|| u.optString("emailAddress").toLowerCase().startsWith(search.toLowerCase());
			if (match && data.hasPermission(name, permission)) {
				res.put(data.userJson(name, false));
			}
		}
		return res;
	}

	private Reply rest(String method, String rel, Map<String, String> q, String body, String user) throws Exception {
		if (rel.startsWith("/rest/atlassian-connect/")) {
			// the licence server: this add-on never has a valid licence here
			return new Reply(200, JiraData.obj("valid", false, "evaluation", false, "nearlyExpired", false, "enterprise", false,
					"licenseType", "none", "organizationName", "none", "maintenanceExpiryDate", "", "licenseKey", ""));
		}
		if (rel.startsWith("/rest/projectconfig/1/workflowscheme/")) {
			JSONObject p = data.project(rel.substring(rel.lastIndexOf('/') + 1));
			JSONObject w = data.workflows.get(p.optString("workflow"));
			List<String> types = JiraData.strings(p.optJSONArray("issueTypes"));
			return new Reply(200, JiraData.obj("name", p.optString("key") + " Workflow Scheme", "description", "", "shared", false,
					"mappings", Arrays.asList(JiraData.obj("name", w.optString("name"), "displayName", w.optString("name"),
							"description", w.optString("description"), "default", true, "issueTypes", types))));
		}
		if (rel.equals("/rest/projectconfig/1/workflow")) {
			JSONObject w = data.workflows.get(q.get("workflowName"));
			if (w == null) {
				throw new JiraError(404, "No workflow named '" + q.get("workflowName") + "'");
			}
			List<JSONObject> sources = new ArrayList<JSONObject>();
			for (JSONObject s : data.statuses.values()) {
				List<JSONObject> targets = new ArrayList<JSONObject>();
				for (JSONObject t : JiraData.list(w.optJSONArray("transitions"))) {
					if (JiraData.strings(t.optJSONArray("from")).contains(s.optString("name"))) {
						targets.add(JiraData.obj("transitionName", t.optString("name"), "toStatus",
								data.statusJson(JiraData.idOf(data.statuses, t.optString("to")))));
					}
				}
				if (!targets.isEmpty()) {
					sources.add(JiraData.obj("fromStatus", data.statusJson(s.optLong("id")), "targets", targets));
				}
			}
			return new Reply(200, JiraData.obj("name", w.optString("name"), "displayName", w.optString("name"),
					"description", w.optString("description"), "sources", sources));
		}
		if (!rel.startsWith("/rest/api/2/")) {
			throw new JiraError(404, "Not found: " + rel);
		}
		String[] s = rel.substring("/rest/api/2/".length()).split("/");
		String res = s[0];
		boolean get = method.equals("GET");
		switch (res) {
		case "project":
			if (s.length == 1 && get) {
				JSONArray a = new JSONArray();
				for (JSONObject p : data.projects.values()) {
					a.put(data.projectJson(p, false));
				}
				// Browsing is one global permission here, so a user either sees every project or
				// none. Jira filters the list project by project.
				if (!canBrowse(user)) {
					a = new JSONArray();
				}
				return new Reply(200, a);
			}
			if (s.length == 2 && get) {
				return new Reply(200, data.projectJson(data.project(s[1]), true));
			}
			break;
		case "user":
			if (s.length == 1 && get) {
				// Users are looked up by username or key here. Jira Cloud's user resource
				// identifies users by accountId instead.
				String name = q.containsKey("username") ? q.get("username") : q.get("key");
				return new Reply(200, data.userJson(data.user(name == null ? "" : name).optString("name"), csv(q.get("expand")).contains("groups")));
			}
			if (s.length == 3 && get && s[1].equals("assignable") && s[2].equals("search")) {
				// The issue or project is only checked to exist, and the same assignable users
				// come back for any of them. Jira answers per project.
				if (q.containsKey("issueKey")) {
					data.issue(q.get("issueKey"));
				} else {
					data.project(q.getOrDefault("project", ""));
				}
				return new Reply(200, usersWith(q.get("username"), "ASSIGNABLE_USER"));
			}
			if (s.length == 3 && get && s[1].equals("assignable") && s[2].equals("multiProjectSearch")) {
				for (String key : csv(q.get("projectKeys"))) {
					data.project(key);
				}
				return new Reply(200, usersWith(q.get("username"), "ASSIGNABLE_USER"));
			}
			if (s.length == 3 && get && s[1].equals("viewissue") && s[2].equals("search")) {
				if (q.containsKey("issueKey")) {
					data.issue(q.get("issueKey"));
				} else if (q.containsKey("projectKey")) {
					data.project(q.get("projectKey"));
				}
				return new Reply(200, usersWith(q.get("username"), "BROWSE"));
			}
			break;
		case "group":
			if (s.length == 1 && get) {
				String name = q.getOrDefault("groupname", "");
				if (!data.groups.contains(name)) {
					throw new JiraError(404, "Specified group does not exist.");
				}
				List<JSONObject> items = new ArrayList<JSONObject>();
				for (String u : data.users.keySet()) {
					if (data.groupsOf(u).contains(name)) {
						items.add(data.userJson(u, false));
					}
				}
				JSONObject g = JiraData.obj("name", name, "self", data.self("group?groupname=" + name), "expand", "users");
				if (csv(q.get("expand")).contains("users")) {
					JiraData.put(g, "users", JiraData.obj("size", items.size(), "items", items, "max-results", 50, "start-index", 0,
							"end-index", items.size() - 1));
				} else {
					JiraData.put(g, "users", JiraData.obj("size", items.size(), "items", new JSONArray(), "max-results", 50));
				}
				return new Reply(200, g);
			}
			break;
		case "groups":
			if (s.length == 2 && get && s[1].equals("picker")) {
				List<JSONObject> gs = new ArrayList<JSONObject>();
				String query = q.getOrDefault("query", "").toLowerCase();
				for (String g : data.groups) {
					if (g.toLowerCase().contains(query)) {
						gs.add(JiraData.obj("name", g, "html", g, "labels", new JSONArray()));
					}
				}
				return new Reply(200, JiraData.obj("header", "Showing " + gs.size() + " of " + gs.size() + " matching groups", "total", gs.size(), "groups", gs));
			}
			break;
		case "mypermissions":
			if (get) {
				// The project key is only checked to exist, and havePermission comes from the
				// user's grants alone. Jira evaluates project permissions within the given
				// project.
				if (q.containsKey("projectKey")) {
					data.project(q.get("projectKey"));
				}
				JSONObject perms = new JSONObject();
				for (JSONObject p : data.permissions) {
					String key = p.optString("key");
					JiraData.put(perms, key, JiraData.obj("id", p.optString("id"), "key", key, "name", p.optString("name"),
							"type", key.equals("ADMINISTER") ? "GLOBAL" : "PROJECT", "description", p.optString("name"),
							"havePermission", user == null || data.hasPermission(user, key)));
				}
				return new Reply(200, JiraData.obj("permissions", perms));
			}
			break;
		case "search":
			if (s.length == 1 && get) {
				return search(q.get("jql"), q.get("startAt"), q.get("maxResults"), q.containsKey("fields") ? csv(q.get("fields")) : null,
						csv(q.get("expand")), user);
			}
			if (s.length == 1 && method.equals("POST")) {
				JSONObject in = new JSONObject(body);
				Object expand = in.opt("expand");
				Set<String> ex = expand instanceof JSONArray ? new HashSet<String>(JiraData.strings((JSONArray) expand)) : csv(JiraData.str(in, "expand"));
				return search(JiraData.str(in, "jql"), JiraData.str(in, "startAt"), JiraData.str(in, "maxResults"),
						in.has("fields") ? new HashSet<String>(JiraData.strings(in.getJSONArray("fields"))) : null, ex, user);
			}
			break;
		case "issue":
			return issue(method, s, q, body, user);
		case "issueLink":
			if (s.length == 1 && method.equals("POST")) {
				data.createLink(new JSONObject(body));
				return new Reply(201, null);
			}
			if (s.length == 2) {
				JSONObject l = JiraData.get(data.links, s[1], "issue link");
				if (get) {
					return new Reply(200, data.linkJson(l, null));
				}
				if (method.equals("DELETE")) {
					data.links.remove(l.optLong("id"));
					return new Reply(204, null);
				}
			}
			break;
		case "issueLinkType":
			if (s.length == 1 && get) {
				List<JSONObject> ts = new ArrayList<JSONObject>();
				for (Long id : data.linkTypes.keySet()) {
					ts.add(data.linkTypeJson(id));
				}
				return new Reply(200, JiraData.obj("issueLinkTypes", ts));
			}
			if (s.length == 1 && method.equals("POST")) {
				return new Reply(201, data.createLinkType(new JSONObject(body)));
			}
			if (s.length == 2) {
				JSONObject t = JiraData.get(data.linkTypes, s[1], "issue link type");
				if (get) {
					return new Reply(200, data.linkTypeJson(t.optLong("id")));
				}
				if (method.equals("DELETE")) {
					data.linkTypes.remove(t.optLong("id"));
					data.links.values().removeIf(l -> l.optLong("type") == t.optLong("id"));
					return new Reply(204, null);
				}
			}
			break;
		case "field":
			if (s.length == 1 && get) {
				return new Reply(200, data.fieldsJson());
			}
			if (s.length == 1 && method.equals("POST")) {
				return new Reply(201, data.createField(new JSONObject(body)));
			}
			break;
		case "screens":
			if (s.length == 3 && s[1].equals("addToDefault") && method.equals("POST")) {
				JSONObject f = data.fields.get(s[2]);
				if (f == null) {
					throw new JiraError(404, "Field '" + s[2] + "' does not exist");
				}
				JiraData.put(f, "onDefaultScreen", true);
				return new Reply(200, new JSONObject());
			}
			break;
		case "status":
		case "priority":
		case "resolution":
		case "issuetype":
			if (s.length == 1 && get) {
				JSONArray a = new JSONArray();
				Map<Long, JSONObject> map = res.equals("status") ? data.statuses : res.equals("priority") ? data.priorities
						: res.equals("resolution") ? data.resolutions : data.issueTypes;
				for (Long id : map.keySet()) {
					a.put(res.equals("status") ? data.statusJson(id) : res.equals("priority") ? data.priorityJson(id)
							: res.equals("resolution") ? data.resolutionJson(id) : data.issueTypeJson(id));
				}
				return new Reply(200, a);
			}
			break;
		case "application-properties":
			if (get) {
				if (q.containsKey("key")) {
					String v = data.applicationProperties.get(q.get("key"));
					if (v == null) {
						throw new JiraError(404, "Property '" + q.get("key") + "' does not exist");
					}
					return new Reply(200, property(q.get("key"), v));
				}
				JSONArray a = new JSONArray();
				for (Map.Entry<String, String> e : data.applicationProperties.entrySet()) {
					if (!q.containsKey("keyFilter") || e.getKey().matches(q.get("keyFilter"))) {
						a.put(property(e.getKey(), e.getValue()));
					}
				}
				return new Reply(200, a);
			}
			break;
		case "version":
			if (s.length == 1 && method.equals("POST")) {
				return new Reply(201, data.createVersion(new JSONObject(body)));
			}
			if (s.length >= 2) {
				JSONObject v = JiraData.get(data.versions, s[1], "version");
				Long id = v.optLong("id");
				if (s.length == 2 && get) {
					return new Reply(200, data.versionJson(id));
				}
				if (s.length == 2 && method.equals("DELETE")) {
					data.deleteVersion(id, q.get("moveFixIssuesTo"), q.get("moveAffectedIssuesTo"));
					return new Reply(204, null);
				}
				if (s.length == 3 && get && s[2].equals("relatedIssueCounts")) {
					return new Reply(200, JiraData.obj("self", data.self("version/" + id), "issuesFixedCount", data.countIssues("fixVersions", id, false),
							"issuesAffectedCount", data.countIssues("versions", id, false)));
				}
				if (s.length == 3 && get && s[2].equals("unresolvedIssueCount")) {
					return new Reply(200, JiraData.obj("self", data.self("version/" + id), "issuesUnresolvedCount", data.countIssues("fixVersions", id, true)));
				}
			}
			break;
		case "component":
			if (s.length == 1 && method.equals("POST")) {
				return new Reply(201, data.createComponent(new JSONObject(body)));
			}
			if (s.length >= 2 && get) {
				JSONObject c = JiraData.get(data.components, s[1], "component");
				Long id = c.optLong("id");
				if (s.length == 2) {
					return new Reply(200, data.componentJson(id, true));
				}
				if (s.length == 3 && s[2].equals("relatedIssueCounts")) {
					return new Reply(200, JiraData.obj("self", data.self("component/" + id), "issueCount", data.countIssues("components", id, false)));
				}
			}
			break;
		case "filter":
			if (s.length == 2 && get && s[1].equals("favourite")) {
				JSONArray a = new JSONArray();
				for (JSONObject f : data.filters.values()) {
					if (f.optBoolean("favourite")) {
						a.put(data.filterJson(f));
					}
				}
				return new Reply(200, a);
			}
			if (s.length == 2 && get) {
				return new Reply(200, data.filterJson(JiraData.get(data.filters, s[1], "filter")));
			}
			break;
		case "mypreferences": {
			String key = q.get("key");
			Map<String, String> prefs = data.preferences.computeIfAbsent(user == null ? "" : user, k -> new LinkedHashMap<String, String>());
			if (key == null) {
				throw new JiraError(400, "key is required");
			}
			if (get) {
				if (!prefs.containsKey(key)) {
					throw new JiraError(404, "Preference '" + key + "' not found");
				}
				return new Reply(200, prefs.get(key));
			}
			if (method.equals("PUT")) {
				prefs.put(key, body);
				return new Reply(204, null);
			}
			if (method.equals("DELETE")) {
				prefs.remove(key);
				return new Reply(204, null);
			}
			break;
		}
		case "workflow":
			if (s.length == 1 && get) {
				JSONArray a = new JSONArray();
				for (JSONObject w : data.workflows.values()) {
					a.put(JiraData.obj("name", w.optString("name"), "description", w.optString("description"), "lastModifiedDate", "",
							"lastModifiedUser", "admin", "steps", w.optJSONArray("transitions").length(), "default", w.optBoolean("default")));
				}
				return new Reply(200, a);
			}
			break;
		default:
			break;
		}
		throw new JiraError(404, "No " + method + " " + rel + " here");
	}

	private static JSONObject property(String key, String value) {
		return JiraData.obj("id", key, "key", key, "value", value, "name", key, "desc", "", "type", "string", "defaultValue", value);
	}

	private Reply search(String jql, String startAt, String maxResults, Set<String> fields, Set<String> expand, String user) {
		Jql query = new Jql(jql, data);
		List<Issue> hits = new ArrayList<Issue>();
		for (Issue i : data.issues.values()) {
			// canBrowse is checked once for the whole search rather than per issue, so a user
			// without BROWSE gets an empty result. Jira drops only the issues in projects the user
			// cannot browse.
			if (canBrowse(user) && query.matches(i)) {
				hits.add(i);
			}
		}
		query.sort(hits);
		int from = startAt == null ? 0 : Integer.parseInt(startAt);
		// Any maxResults is served in full here, while Jira caps the page size and reports the
		// capped value.
		int max = maxResults == null ? 50 : Integer.parseInt(maxResults);
		List<JSONObject> page = new ArrayList<JSONObject>();
		Set<String> perIssue = new HashSet<String>(expand);
		perIssue.removeAll(Arrays.asList("names", "schema"));
		for (Issue i : hits.subList(Math.min(from, hits.size()), Math.min(from + max, hits.size()))) {
			page.add(data.issueJson(i, fields, perIssue));
		}
		JSONObject res = JiraData.obj("expand", "schema,names", "startAt", from, "maxResults", max, "total", hits.size(), "issues", page);
		JSONObject names = new JSONObject();
		JSONObject schema = new JSONObject();
		for (JSONObject f : data.fields.values()) {
			JiraData.put(names, f.optString("id"), f.optString("name"));
			JiraData.put(schema, f.optString("id"), data.schemaJson(f));
		}
		if (expand.contains("names")) {
			JiraData.put(res, "names", names);
		}
		if (expand.contains("schema")) {
			JiraData.put(res, "schema", schema);
		}
		return new Reply(200, res);
	}

	private Reply issue(String method, String[] s, Map<String, String> q, String body, String user) throws Exception {
		if (s.length == 1 && method.equals("POST")) {
			JSONObject in = new JSONObject(body);
			Issue i = data.createIssue(in.getJSONObject("fields"), user);
			if (in.has("update")) {
				data.update(i, in.getJSONObject("update"));
			}
			return new Reply(201, JiraData.obj("id", Long.toString(i.id), "key", i.key, "self", data.self("issue/" + i.id)));
		}
		if (s.length < 2) {
			throw new JiraError(404, "No " + method + " issue here");
		}
		Issue i = data.issue(s[1]);
		if (!canBrowse(user)) {
			throw new JiraError(404, "Issue Does Not Exist");
		}
		String sub = s.length > 2 ? s[2] : "";
		switch (method + " " + sub) {
		case "GET ":
			return new Reply(200, data.issueJson(i, q.containsKey("fields") ? csv(q.get("fields")) : null, csv(q.get("expand"))));
		case "PUT ": {
			JSONObject in = new JSONObject(body);
			if (in.has("fields")) {
				data.setFields(i, in.getJSONObject("fields"));
			}
			if (in.has("update")) {
				data.update(i, in.getJSONObject("update"));
			}
			return new Reply(204, null);
		}
		case "DELETE ":
			data.deleteIssue(i, "true".equals(q.get("deleteSubtasks")));
			return new Reply(204, null);
		case "GET transitions":
			return new Reply(200, JiraData.obj("expand", "transitions", "transitions", data.transitionsJson(i)));
		case "POST transitions": {
			JSONObject in = new JSONObject(body);
			data.transition(i, in.getJSONObject("transition").getString("id"), in.optJSONObject("fields"));
			return new Reply(204, null);
		}
		case "GET worklog":
			return new Reply(200, data.worklogsJson(i));
		case "POST worklog":
			return new Reply(201, data.addWorklog(i, new JSONObject(body), user == null ? "admin" : user, q));
		case "GET properties":
			if (s.length == 3) {
				List<JSONObject> keys = new ArrayList<JSONObject>();
				for (String k : i.properties.keySet()) {
					keys.add(JiraData.obj("self", data.self("issue/" + i.id + "/properties/" + k), "key", k));
				}
				return new Reply(200, JiraData.obj("keys", keys));
			}
			if (!i.properties.containsKey(s[3])) {
				throw new JiraError(404, "The property with key '" + s[3] + "' does not exist.");
			}
			return new Reply(200, JiraData.obj("key", s[3], "value", i.properties.get(s[3])));
		case "PUT properties":
			if (s.length == 4) {
				boolean existed = i.properties.containsKey(s[3]);
				i.properties.put(s[3], new JSONTokener(body).nextValue());
				return new Reply(existed ? 200 : 201, null);
			}
			break;
		case "DELETE properties":
			if (s.length == 4 && i.properties.remove(s[3]) != null) {
				return new Reply(204, null);
			}
			throw new JiraError(404, "The property does not exist.");
		default:
			break;
		}
		throw new JiraError(404, "No " + method + " issue/" + s[1] + "/" + sub + " here");
	}

	// ---------------------------------------------------------------- command line

	private static String setting(Map<String, String> args, String name, String def) {
		return args.getOrDefault(name, System.getProperty("stubjira." + name, def));
	}

	/** Starts the stand-in and installs the add-on (retrying every 5 s for a few minutes while it is not up). */
	public static void main(String[] argv) throws Exception {
		Map<String, String> args = new LinkedHashMap<String, String>();
		for (String a : argv) {
			String kv = a.replaceFirst("^-+", "");
			args.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		}
		final StubJira jira = start(Integer.parseInt(setting(args, "port", "2990")), setting(args, "contextPath", "/jira"),
				setting(args, "seed", "stubs/jira-seed.json"), setting(args, "addonUrl", "http://localhost:8080/ganttconnect"));
		System.out.println("[stubjira] Jira stand-in at " + jira.getBaseUrl() + " (clientKey " + jira.clientKey + "), add-on at " + jira.addonUrl);
		System.out.println("[stubjira] open a page: " + jira.hostUrl + "/stub/page?user=admin&project=DEMO&path=/action/timePlan");
		for (int k = 0; k < 60; k++) {
			try {
				if (jira.install() < 300) {
					return;
				}
			} catch (IOException e) {
				System.out.println("[stubjira] add-on not reachable yet (" + e.getMessage() + "), retrying");
			}
			Thread.sleep(5000);
		}
		System.out.println("[stubjira] gave up installing; GET " + jira.hostUrl + "/stub/install to try again");
	}
}
