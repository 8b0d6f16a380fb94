/*
 * Stand-in for Jira Cloud: the data store of the stand-in Jira (StubJira). It holds users, groups,
 * projects, issues and the rest in memory, seeded from stubs/jira-seed.json, answers with Jira REST v2
 * JSON shapes and applies the changes the REST calls ask for. Not a product, a test fixture.
 */
package com.obvelin.stubjira;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JiraData {

	/** Jira's timestamp format; the stand-in keeps every timestamp in UTC. */
	static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/** A REST failure: HTTP status and the message for "errorMessages". */
	public static class JiraError extends RuntimeException {
		final int status;

		JiraError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** An issue as stored: field values by field id, references held as ids (or user names). */
	public static class Issue {
		public final long id;
		public final String key;
		public final long projectId;
		public final Map<String, Object> fields = new LinkedHashMap<String, Object>();
		public final List<JSONObject> worklogs = new ArrayList<JSONObject>();
		public final Map<String, Object> properties = new LinkedHashMap<String, Object>();

		Issue(long id, String key, long projectId) {
			this.id = id;
			this.key = key;
			this.projectId = projectId;
		}
	}

	final String baseUrl;
	public final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	public final List<String> groups = new ArrayList<String>();
	public final List<JSONObject> permissions = new ArrayList<JSONObject>();
	public final Map<Long, JSONObject> statuses = new LinkedHashMap<Long, JSONObject>();
	public final Map<Long, JSONObject> priorities = new LinkedHashMap<Long, JSONObject>();
	public final Map<Long, JSONObject> resolutions = new LinkedHashMap<Long, JSONObject>();
	public final Map<Long, JSONObject> issueTypes = new LinkedHashMap<Long, JSONObject>();
	public final Map<String, JSONObject> workflows = new LinkedHashMap<String, JSONObject>();
	public final Map<Long, JSONObject> projects = new LinkedHashMap<Long, JSONObject>();
	public final Map<Long, JSONObject> versions = new LinkedHashMap<Long, JSONObject>();
	public final Map<Long, JSONObject> components = new LinkedHashMap<Long, JSONObject>();
	public final Map<String, JSONObject> fields = new LinkedHashMap<String, JSONObject>();
	public final Map<Long, JSONObject> linkTypes = new LinkedHashMap<Long, JSONObject>();
	public final Map<Long, JSONObject> links = new LinkedHashMap<Long, JSONObject>();
	public final Map<Long, Issue> issues = new LinkedHashMap<Long, Issue>();
	public final Map<Long, JSONObject> filters = new LinkedHashMap<Long, JSONObject>();
	public final Map<String, String> applicationProperties = new LinkedHashMap<String, String>();
	public final Map<String, Map<String, String>> preferences = new HashMap<String, Map<String, String>>();
	public final Map<Long, Integer> issueCounters = new HashMap<Long, Integer>();
	long nextId = 20000;

	/** Loads the seed file; baseUrl (scheme, host, port and context path) goes into every "self". */
	public JiraData(String seedFile, String baseUrl) throws Exception {
		this.baseUrl = baseUrl;
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
		for (JSONObject u : list(seed.optJSONArray("users"))) {
			users.put(u.getString("name"), u);
		}
		groups.addAll(strings(seed.optJSONArray("groups")));
		permissions.addAll(list(seed.optJSONArray("permissions")));
		byId(seed, "statuses", statuses);
		byId(seed, "priorities", priorities);
		byId(seed, "resolutions", resolutions);
		byId(seed, "issueTypes", issueTypes);
		byId(seed, "issueLinkTypes", linkTypes);
		byId(seed, "filters", filters);
		for (JSONObject w : list(seed.optJSONArray("workflows"))) {
			workflows.put(w.getString("name"), w);
		}
		for (JSONObject f : list(seed.optJSONArray("fields"))) {
			fields.put(f.getString("id"), f);
		}
		for (JSONObject p : list(seed.optJSONArray("projects"))) {
			projects.put(p.getLong("id"), p);
			for (JSONObject v : list(p.optJSONArray("versions"))) {
				v.put("projectId", p.getLong("id"));
				versions.put(v.getLong("id"), v);
			}
			for (JSONObject c : list(p.optJSONArray("components"))) {
				c.put("projectId", p.getLong("id"));
				components.put(c.getLong("id"), c);
			}
			p.remove("versions");
			p.remove("components");
		}
		JSONObject props = seed.optJSONObject("applicationProperties");
		if (props != null) {
			for (Iterator<?> it = props.keys(); it.hasNext();) {
				String k = (String) it.next();
				applicationProperties.put(k, props.getString(k));
			}
		}
		long id = 10000;
		Map<String, Issue> byKey = new HashMap<String, Issue>();
		for (JSONObject s : list(seed.optJSONArray("issues"))) {
			String key = s.getString("key");
			JSONObject p = project(key.substring(0, key.lastIndexOf('-')));
			Issue issue = new Issue(id++, key, p.getLong("id"));
			int n = Integer.parseInt(key.substring(key.lastIndexOf('-') + 1));
			issueCounters.put(issue.projectId, Math.max(n, counter(issue.projectId)));
			Map<String, Object> f = issue.fields;
			f.put("issuetype", idOf(issueTypes, s.getString("type")));
			f.put("status", idOf(statuses, s.getString("status")));
			f.put("priority", idOf(priorities, s.optString("priority", "Medium")));
			f.put("resolution", s.has("resolution") ? idOf(resolutions, s.getString("resolution")) : null);
			for (String k : Arrays.asList("summary", "description", "resolutiondate", "assignee", "reporter", "created", "updated", "duedate")) {
				f.put(k, str(s, k));
			}
			f.put("timeoriginalestimate", s.has("originalEstimate") ? seconds(s.getString("originalEstimate")) : null);
			f.put("timeestimate", s.has("remainingEstimate") ? seconds(s.getString("remainingEstimate")) : f.get("timeoriginalestimate"));
			f.put("fixVersions", namedIds(versions, issue.projectId, strings(s.optJSONArray("fixVersions"))));
			f.put("versions", new ArrayList<Long>());
			f.put("components", namedIds(components, issue.projectId, strings(s.optJSONArray("components"))));
			f.put("labels", strings(s.optJSONArray("labels")));
			f.put("parent", s.has("parent") ? byKey.get(s.getString("parent")).id : null);
			for (Iterator<?> it = s.keys(); it.hasNext();) {
				String k = (String) it.next();
				if (k.startsWith("customfield_")) {
					f.put(k, s.get(k));
				}
			}
			for (JSONObject w : list(s.optJSONArray("worklogs"))) {
				addWorklogEntry(issue, w.getString("author"), w.getString("started"), seconds(w.getString("timeSpent")), str(w, "comment"), null);
			}
			issues.put(issue.id, issue);
			byKey.put(key, issue);
		}
		for (JSONObject l : list(seed.optJSONArray("links"))) {
			long lid = nextId++;
			links.put(lid, obj("id", lid, "type", idOf(linkTypes, l.getString("type")),
					"source", byKey.get(l.getString("from")).id, "dest", byKey.get(l.getString("to")).id));
		}
	}

	// ---------------------------------------------------------------- small helpers

	/** JSON object from name/value pairs; a Collection value becomes an array, null becomes JSON null. */
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				Object v = kv[i + 1];
				if (v instanceof Collection) {
					v = new JSONArray((Collection<?>) v);
				}
				o.put((String) kv[i], v == null ? JSONObject.NULL : v);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	static List<JSONObject> list(JSONArray a) {
		List<JSONObject> res = new ArrayList<JSONObject>();
		for (int i = 0; a != null && i < a.length(); i++) {
			res.add(a.optJSONObject(i));
		}
		return res;
	}

	static List<String> strings(JSONArray a) {
		List<String> res = new ArrayList<String>();
		for (int i = 0; a != null && i < a.length(); i++) {
			res.add(a.optString(i));
		}
		return res;
	}

	/** String value, null when absent or JSON null. */
	static String str(JSONObject o, String key) {
		return o == null || !o.has(key) || o.isNull(key) ? null : o.optString(key);
	}

	static String now() {
		return OffsetDateTime.now(ZoneOffset.UTC).format(TIMESTAMP);
	}

	private void byId(JSONObject seed, String name, Map<Long, JSONObject> into) throws JSONException {
		for (JSONObject o : list(seed.optJSONArray(name))) {
			into.put(o.getLong("id"), o);
		}
	}

	/** Id of the entry whose id or name (case-insensitive) is the given text. */
	static Long idOf(Map<Long, JSONObject> map, String idOrName) {
		for (Map.Entry<Long, JSONObject> e : map.entrySet()) {
			if (e.getKey().toString().equals(idOrName) || e.getValue().optString("name").equalsIgnoreCase(idOrName)) {
				return e.getKey();
			}
		}
		throw new JiraError(400, "'" + idOrName + "' does not exist");
	}

	/** Id named by a reference object such as {"id":"3"} or {"name":"High"}; null for JSON null. */
	static Long idOf(Map<Long, JSONObject> map, Object ref) {
		if (ref == null || ref == JSONObject.NULL || ref == JSONObject.EXPLICIT_NULL) {
			return null;
		}
		JSONObject o = (JSONObject) ref;
		return idOf(map, o.has("id") ? o.optString("id") : o.optString("name"));
	}

	private List<Long> namedIds(Map<Long, JSONObject> map, long projectId, List<String> names) {
		List<Long> res = new ArrayList<Long>();
		for (String n : names) {
			for (JSONObject o : map.values()) {
				if (o.optLong("projectId") == projectId && o.optString("name").equals(n)) {
					res.add(o.optLong("id"));
				}
			}
		}
		return res;
	}

	private int counter(long projectId) {
		Integer n = issueCounters.get(projectId);
		return n == null ? 0 : n;
	}

	long secondsPerDay() {
		return (long) (Double.parseDouble(applicationProperties.getOrDefault("jira.timetracking.hours.per.day", "8")) * 3600);
	}

	long secondsPerWeek() {
		return secondsPerDay() * (long) Double.parseDouble(applicationProperties.getOrDefault("jira.timetracking.days.per.week", "5"));
	}

	/** Jira duration text ("1w 2d 3h 30m"; a bare number means minutes) to seconds. */
	long seconds(String text) {
		long total = 0;
		for (String part : text.trim().split("\\s+")) {
			char unit = part.charAt(part.length() - 1);
			String num = Character.isDigit(unit) ? part : part.substring(0, part.length() - 1);
			double n;
			try {
				n = Double.parseDouble(num);
			} catch (NumberFormatException e) {
				throw new JiraError(400, "Invalid time duration entered: " + text);
			}
			long unitSeconds = unit == 'w' ? secondsPerWeek() : unit == 'd' ? secondsPerDay() : unit == 'h' ? 3600 : 60;
			total += (long) (n * unitSeconds);
		}
		return total;
	}

	/** Seconds to Jira duration text, e.g. "1w 2d 4h". */
	String duration(long seconds) {
		long[] units = { secondsPerWeek(), secondsPerDay(), 3600, 60 };
		String[] names = { "w", "d", "h", "m" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < units.length; i++) {
			if (seconds >= units[i]) {
				sb.append(sb.length() > 0 ? " " : "").append(seconds / units[i]).append(names[i]);
				seconds %= units[i];
			}
		}
		return sb.length() == 0 ? "0m" : sb.toString();
	}

	// ---------------------------------------------------------------- look-ups

	public Issue issue(String idOrKey) {
		for (Issue i : issues.values()) {
			if (i.key.equalsIgnoreCase(idOrKey) || Long.toString(i.id).equals(idOrKey)) {
				return i;
			}
		}
		throw new JiraError(404, "Issue Does Not Exist");
	}

	public JSONObject project(String idOrKey) {
		for (JSONObject p : projects.values()) {
			if (p.optString("key").equalsIgnoreCase(idOrKey) || p.optString("id").equals(idOrKey)) {
				return p;
			}
		}
		throw new JiraError(404, "No project could be found with key '" + idOrKey + "'.");
	}

	public JSONObject user(String name) {
		JSONObject u = users.get(name);
		if (u == null) {
			throw new JiraError(404, "The user named '" + name + "' does not exist");
		}
		return u;
	}

	static JSONObject get(Map<Long, JSONObject> map, String id, String what) {
		try {
			JSONObject o = map.get(Long.valueOf(id));
			if (o != null) {
				return o;
			}
		} catch (NumberFormatException e) {
			// falls through to 404
		}
		throw new JiraError(404, "Could not find " + what + " with id " + id);
	}

	Set<String> groupsOf(String user) {
		return new LinkedHashSet<String>(strings(user(user).optJSONArray("groups")));
	}

	/** Whether the user holds the permission (by key), through one of its groups. */
	boolean hasPermission(String user, String key) {
		// Grants only through the groups listed in the seeded permissions, for every project
		// alike; Jira also grants through project roles, single users and per-project permission
		// schemes.
		if (user == null || !users.containsKey(user)) {
			return false;
		}
		Set<String> mine = groupsOf(user);
		for (JSONObject p : permissions) {
			if (p.optString("key").equals(key)) {
				for (String g : strings(p.optJSONArray("groups"))) {
					if (mine.contains(g)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	List<Issue> subtasks(long parentId) {
		List<Issue> res = new ArrayList<Issue>();
		for (Issue i : issues.values()) {
			if (Long.valueOf(parentId).equals(i.fields.get("parent"))) {
				res.add(i);
			}
		}
		return res;
	}

	Long timeSpent(Issue issue) {
		if (issue.worklogs.isEmpty()) {
			return null;
		}
		long total = 0;
		for (JSONObject w : issue.worklogs) {
			total += w.optLong("timeSpentSeconds");
		}
		return total;
	}

	// ---------------------------------------------------------------- JSON views

	String self(String path) {
		return baseUrl + "/rest/api/2/" + path;
	}

	JSONObject avatars(String url) {
		return obj("48x48", url + "&size=large", "24x24", url + "&size=small", "16x16", url + "&size=xsmall", "32x32", url + "&size=medium");
	}

	public JSONObject userJson(String name, boolean withGroups) {
		if (name == null) {
			return null;
		}
		JSONObject u = user(name);
		// Reports every user as active with locale en_US; Jira returns each user's own active flag
		// and locale.
		JSONObject res = obj("self", self("user?username=" + name), "key", name, "name", name, "emailAddress", u.optString("emailAddress"),
				"avatarUrls", avatars(baseUrl + "/secure/useravatar?ownerId=" + name), "displayName", u.optString("displayName"),
				"active", true, "timeZone", u.optString("timeZone", "UTC"), "locale", "en_US");
		if (withGroups) {
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (String g : groupsOf(name)) {
				items.add(obj("name", g, "self", self("group?groupname=" + g)));
			}
			put(res, "groups", obj("size", items.size(), "items", items));
			put(res, "expand", "groups");
		}
		return res;
	}

	static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value == null ? JSONObject.NULL : value instanceof Collection ? new JSONArray((Collection<?>) value) : value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	JSONObject statusJson(Long id) {
		JSONObject s = statuses.get(id);
		String cat = s.optString("category");
		// Any category other than new or done becomes id 4, In Progress, keeping the stored key;
		// Jira names that category indeterminate, also has a No Category entry with id 1, and
		// gives statuses their own icons rather than one generic icon.
		int catId = "new".equals(cat) ? 2 : "done".equals(cat) ? 3 : 4;
		String catName = "new".equals(cat) ? "To Do" : "done".equals(cat) ? "Done" : "In Progress";
		return obj("self", self("status/" + id), "description", s.optString("description"), "iconUrl", baseUrl + "/images/icons/statuses/generic.png",
				"name", s.optString("name"), "id", id.toString(),
				"statusCategory", obj("self", self("statuscategory/" + catId), "id", catId, "key", cat, "name", catName));
	}

	JSONObject priorityJson(Long id) {
		return id == null ? null : obj("self", self("priority/" + id), "iconUrl", baseUrl + "/images/icons/priorities/" + id + ".svg",
				"name", priorities.get(id).optString("name"), "id", id.toString());
	}

	JSONObject resolutionJson(Long id) {
		JSONObject r = resolutions.get(id);
		return id == null ? null : obj("self", self("resolution/" + id), "id", id.toString(), "description", r.optString("description"), "name", r.optString("name"));
	}

	JSONObject issueTypeJson(Long id) {
		JSONObject t = issueTypes.get(id);
		boolean sub = t.optBoolean("subtask");
		// Chooses between two fixed icons by the subtask flag, whereas each Jira issue type has
		// its own icon.
		return obj("self", self("issuetype/" + id), "id", id.toString(), "description", t.optString("description"),
				"iconUrl", baseUrl + "/images/icons/issuetypes/" + (sub ? "subtask" : "task") + ".svg", "name", t.optString("name"), "subtask", sub);
	}

	JSONObject versionJson(Long id) {
		JSONObject v = versions.get(id);
		JSONObject res = obj("self", self("version/" + id), "id", id.toString(), "description", v.optString("description"), "name", v.optString("name"),
				"archived", v.optBoolean("archived"), "released", v.optBoolean("released"), "projectId", v.optLong("projectId"));
		for (String k : Arrays.asList("startDate", "releaseDate")) {
			if (str(v, k) != null) {
				put(res, k, str(v, k));
			}
		}
		return res;
	}

	JSONObject componentJson(Long id, boolean full) {
		JSONObject c = components.get(id);
		JSONObject res = obj("self", self("component/" + id), "id", id.toString(), "name", c.optString("name"), "description", c.optString("description"));
		if (full) {
			JSONObject p = projects.get(c.optLong("projectId"));
			put(res, "lead", userJson(str(c, "lead"), false));
			put(res, "assigneeType", c.optString("assigneeType", "PROJECT_DEFAULT"));
			put(res, "project", p.optString("key"));
			put(res, "projectId", p.optLong("id"));
		}
		return res;
	}

	public JSONObject projectJson(JSONObject p, boolean full) {
		long id = p.optLong("id");
		// projectTypeKey is always software here; Jira reports each project's own type, such as
		// business or service_desk.
		JSONObject res = obj("self", self("project/" + id), "id", Long.toString(id), "key", p.optString("key"), "name", p.optString("name"),
				"avatarUrls", avatars(baseUrl + "/secure/projectavatar?pid=" + id), "projectTypeKey", "software");
		if (full) {
			List<JSONObject> vs = new ArrayList<JSONObject>();
			for (JSONObject v : versions.values()) {
				if (v.optLong("projectId") == id) {
					vs.add(versionJson(v.optLong("id")));
				}
			}
			List<JSONObject> cs = new ArrayList<JSONObject>();
			for (JSONObject c : components.values()) {
				if (c.optLong("projectId") == id) {
					cs.add(componentJson(c.optLong("id"), false));
				}
			}
			List<JSONObject> ts = new ArrayList<JSONObject>();
			for (String t : strings(p.optJSONArray("issueTypes"))) {
				ts.add(issueTypeJson(idOf(issueTypes, t)));
			}
			put(res, "description", p.optString("description"));
			put(res, "lead", userJson(str(p, "lead"), false));
			put(res, "components", cs);
			put(res, "issueTypes", ts);
			put(res, "versions", vs);
			// A fixed PROJECT_LEAD assignee type and an empty roles object; Jira returns the
			// project's own default assignee type and a link for each project role.
			put(res, "assigneeType", "PROJECT_LEAD");
			put(res, "roles", new JSONObject());
		}
		return res;
	}

	JSONObject linkTypeJson(Long id) {
		JSONObject t = linkTypes.get(id);
		return obj("id", id.toString(), "name", t.optString("name"), "inward", t.optString("inward"), "outward", t.optString("outward"), "self", self("issueLinkType/" + id));
	}

	/** The short form of an issue used by parent, subtasks and links. */
	JSONObject issueRef(Issue i) {
		return obj("id", Long.toString(i.id), "key", i.key, "self", self("issue/" + i.id), "fields",
				obj("summary", i.fields.get("summary"), "status", statusJson((Long) i.fields.get("status")),
						"priority", priorityJson((Long) i.fields.get("priority")), "issuetype", issueTypeJson((Long) i.fields.get("issuetype"))));
	}

	JSONObject linkJson(JSONObject l, Long viewer) {
		JSONObject res = obj("id", l.optString("id"), "self", self("issueLink/" + l.optLong("id")), "type", linkTypeJson(l.optLong("type")));
		if (viewer == null || viewer == l.optLong("source")) {
			put(res, "outwardIssue", issueRef(issues.get(l.optLong("dest"))));
		}
		if (viewer == null || viewer == l.optLong("dest")) {
			put(res, "inwardIssue", issueRef(issues.get(l.optLong("source"))));
		}
		return res;
	}

	JSONObject worklogJson(Issue issue, JSONObject w) {
		long spent = w.optLong("timeSpentSeconds");
		// Worklogs are never edited here, so updateAuthor and updated repeat author and created;
		// Jira records who last changed the worklog and when.
		JSONObject res = obj("self", self("issue/" + issue.id + "/worklog/" + w.optLong("id")), "author", userJson(str(w, "author"), false),
				"updateAuthor", userJson(str(w, "author"), false), "comment", w.optString("comment"), "created", w.optString("created"),
				"updated", w.optString("created"), "started", w.optString("started"), "timeSpent", duration(spent), "timeSpentSeconds", spent,
				"id", w.optString("id"), "issueId", Long.toString(issue.id));
		if (w.optJSONObject("visibility") != null) {
			put(res, "visibility", w.optJSONObject("visibility"));
		}
		return res;
	}

	JSONObject worklogsJson(Issue issue) {
		List<JSONObject> ws = new ArrayList<JSONObject>();
		for (JSONObject w : issue.worklogs) {
			ws.add(worklogJson(issue, w));
		}
		// Puts every worklog in one page starting at 0; Jira pages worklogs and embeds only a
		// limited number in an issue's worklog field.
		return obj("startAt", 0, "maxResults", ws.size(), "total", ws.size(), "worklogs", ws);
	}

	/** Value of one field in Jira's issue JSON. */
	Object fieldJson(Issue i, String f) {
		Object v = i.fields.get(f);
		switch (f) {
		case "issuetype":
			return issueTypeJson((Long) v);
		case "status":
			return statusJson((Long) v);
		case "priority":
			return priorityJson((Long) v);
		case "resolution":
			return resolutionJson((Long) v);
		case "project":
			return projectJson(projects.get(i.projectId), false);
		case "assignee":
		case "reporter":
		case "creator":
			// creator repeats the reporter, so it is null for an issue seeded without one; in Jira
			// creator is the user who created the issue and stays apart when the reporter changes.
			return userJson((String) i.fields.get(f.equals("creator") ? "reporter" : f), false);
		case "fixVersions":
		case "versions": {
			List<JSONObject> res = new ArrayList<JSONObject>();
			for (Object id : (List<?>) v) {
				res.add(versionJson((Long) id));
			}
			return res;
		}
		case "components": {
			List<JSONObject> res = new ArrayList<JSONObject>();
			for (Object id : (List<?>) v) {
				res.add(componentJson((Long) id, false));
			}
			return res;
		}
		case "parent":
			return v == null ? null : issueRef(issues.get(v));
		case "subtasks": {
			List<JSONObject> res = new ArrayList<JSONObject>();
			for (Issue s : subtasks(i.id)) {
				res.add(issueRef(s));
			}
			return res;
		}
		case "issuelinks": {
			List<JSONObject> res = new ArrayList<JSONObject>();
			for (JSONObject l : links.values()) {
				if (l.optLong("source") == i.id || l.optLong("dest") == i.id) {
					res.add(linkJson(l, i.id));
				}
			}
			return res;
		}
		case "worklog":
			return worklogsJson(i);
		case "timespent":
			return timeSpent(i);
		case "timetracking": {
			JSONObject res = new JSONObject();
			Long[] secs = { (Long) i.fields.get("timeoriginalestimate"), (Long) i.fields.get("timeestimate"), timeSpent(i) };
			String[] names = { "originalEstimate", "remainingEstimate", "timeSpent" };
			for (int k = 0; k < 3; k++) {
				if (secs[k] != null) {
					put(res, names[k], duration(secs[k]));
					put(res, names[k] + "Seconds", secs[k]);
				}
			}
			return res;
		}
		default:
			return v;
		}
	}

	/** Issue JSON; wanted lists the field ids to include (null: all), expand may hold "names", "schema", "transitions". */
	public JSONObject issueJson(Issue i, Set<String> wanted, Set<String> expand) {
		JSONObject fs = new JSONObject();
		JSONObject names = new JSONObject();
		JSONObject schema = new JSONObject();
		List<String> ids = new ArrayList<String>();
		for (String f : fields.keySet()) {
			if (!f.startsWith("customfield_") || i.fields.containsKey(f)) {
				ids.add(f);
			}
		}
		ids.add("creator");
		for (String f : ids) {
			if (wanted == null || wanted.contains(f) || wanted.contains("*all") || (wanted.contains("*navigable") && !f.equals("worklog"))) {
				put(fs, f, fieldJson(i, f));
				if (fields.containsKey(f)) {
					put(names, f, fields.get(f).optString("name"));
					put(schema, f, schemaJson(fields.get(f)));
				}
			}
		}
		// The expand text lists every expansion Jira offers, but only names, schema and
		// transitions are filled in below; renderedFields, operations, editmeta and changelog
		// never appear.
		JSONObject res = obj("expand", "renderedFields,names,schema,transitions,operations,editmeta,changelog", "id", Long.toString(i.id),
				"self", self("issue/" + i.id), "key", i.key, "fields", fs);
		if (expand.contains("names")) {
			put(res, "names", names);
		}
		if (expand.contains("schema")) {
			put(res, "schema", schema);
		}
		if (expand.contains("transitions")) {
			put(res, "transitions", transitionsJson(i));
		}
		return res;
	}

	JSONObject schemaJson(JSONObject f) {
		String custom = str(f, "type");
		if (custom == null) {
			return obj("type", f.optString("schema"), "system", f.optString("id"));
		}
		String kind = custom.substring(custom.indexOf(':') + 1);
		String type = kind.equals("float") ? "number" : kind.equals("datepicker") ? "date" : kind.equals("datetime") ? "datetime"
				: kind.equals("select") ? "option" : kind.equals("labels") || kind.startsWith("multi") ? "array" : "string";
		String id = f.optString("id");
		return obj("type", type, "custom", custom, "customId", Long.valueOf(id.substring(id.indexOf('_') + 1)));
	}

	public JSONArray fieldsJson() {
		JSONArray res = new JSONArray();
		for (JSONObject f : fields.values()) {
			String id = f.optString("id");
			boolean custom = id.startsWith("customfield_");
			// orderable, navigable and searchable are true for every field; Jira sets them per
			// field, and some system fields carry false.
			res.put(obj("id", id, "key", id, "name", f.optString("name"), "custom", custom, "orderable", true, "navigable", true, "searchable", true,
					"clauseNames", custom ? Arrays.asList("cf[" + id.substring(12) + "]", f.optString("name")) : Arrays.asList(id),
					"schema", schemaJson(f)));
		}
		return res;
	}

	JSONObject workflowOf(Issue i) {
		return workflows.get(projects.get(i.projectId).optString("workflow"));
	}

	List<JSONObject> transitionsJson(Issue i) {
		List<JSONObject> res = new ArrayList<JSONObject>();
		String status = statuses.get(i.fields.get("status")).optString("name");
		for (JSONObject t : list(workflowOf(i).optJSONArray("transitions"))) {
			if (strings(t.optJSONArray("from")).contains(status)) {
				// Lists every transition whose from list holds the current status name and sets
				// all four flags to false; Jira evaluates workflow conditions and reports whether
				// each transition has a screen, is global, initial or conditional.
				res.add(obj("id", t.optString("id"), "name", t.optString("name"), "to", statusJson(idOf(statuses, t.optString("to"))),
						"hasScreen", false, "isGlobal", false, "isInitial", false, "isConditional", false));
			}
		}
		return res;
	}

	public JSONObject filterJson(JSONObject f) {
		long id = f.optLong("id");
		// sharePermissions is always empty; Jira lists the filter's shares with groups, projects
		// or roles.
		return obj("self", self("filter/" + id), "id", Long.toString(id), "name", f.optString("name"), "description", f.optString("description"),
				"owner", userJson(str(f, "owner"), false), "jql", f.optString("jql"), "viewUrl", baseUrl + "/issues/?filter=" + id,
				"searchUrl", self("search?jql=" + java.net.URLEncoder.encode(f.optString("jql"), StandardCharsets.UTF_8).replace("+", "%20")), "favourite", f.optBoolean("favourite"), "sharePermissions", new JSONArray());
	}

	// ---------------------------------------------------------------- JQL support

	/** Whether JQL can name this field. */
	boolean isJqlField(String f) {
		return jqlValues(null, f) != null;
	}

	/**
	 * The values a JQL clause on field f compares with (ids and names, lower and upper case alike);
	 * an empty list for an empty field; null for a field JQL does not know. With a null issue only
	 * the knowledge is checked.
	 */
	List<String> jqlValues(Issue i, String f) {
		String field = f.toLowerCase();
		if (field.startsWith("cf[")) {
			field = "customfield_" + field.substring(3, field.length() - 1);
		}
		for (JSONObject def : fields.values()) {
			if (def.optString("id").startsWith("customfield_") && def.optString("name").equalsIgnoreCase(f)) {
				field = def.optString("id");
			}
		}
		List<String> res = new ArrayList<String>();
		switch (field) {
		case "project":
			if (i != null) {
				JSONObject p = projects.get(i.projectId);
				res.addAll(Arrays.asList(p.optString("id"), p.optString("key"), p.optString("name")));
			}
			return res;
		case "issuekey":
		case "key":
		case "id":
			if (i != null) {
				res.addAll(Arrays.asList(i.key, Long.toString(i.id)));
			}
			return res;
		case "parent":
			if (i != null && i.fields.get("parent") != null) {
				Issue p = issues.get(i.fields.get("parent"));
				res.addAll(Arrays.asList(p.key, Long.toString(p.id)));
			}
			return res;
		case "issuetype":
		case "type":
			return named(i, issueTypes, "issuetype", res);
		case "status":
			return named(i, statuses, "status", res);
		case "priority":
			return named(i, priorities, "priority", res);
		case "resolution":
			return named(i, resolutions, "resolution", res);
		case "fixversion":
			return named(i, versions, "fixVersions", res);
		case "affectedversion":
			return named(i, versions, "versions", res);
		case "component":
			return named(i, components, "components", res);
		case "resolved":
			field = "resolutiondate";
			break;
		case "due":
			field = "duedate";
			break;
		default:
			break;
		}
		if (field.equals("labels")) {
			if (i != null) {
				res.addAll((List<String>) i.fields.get("labels"));
			}
			return res;
		}
		if (Arrays.asList("summary", "description", "assignee", "reporter", "created", "updated", "duedate", "resolutiondate").contains(field)
				|| fields.containsKey(field) && field.startsWith("customfield_")) {
			Object v = i == null ? null : i.fields.get(field);
			if (v != null && v != JSONObject.NULL) {
				res.add(v.toString());
			}
			return res;
		}
		return null;
	}

	private List<String> named(Issue i, Map<Long, JSONObject> map, String field, List<String> res) {
		Object v = i == null ? null : i.fields.get(field);
		for (Object id : v instanceof List ? (List<?>) v : v == null ? new ArrayList<Object>() : Arrays.asList(v)) {
			res.add(id.toString());
			res.add(map.get(id).optString("name"));
		}
		return res;
	}

	// ---------------------------------------------------------------- changes

	/** Sets issue fields from a "fields" object of a create or edit request. */
	void setFields(Issue issue, JSONObject in) throws JSONException {
		for (Iterator<?> it = in.keys(); it.hasNext();) {
			String f = (String) it.next();
			setField(issue, f, in.get(f));
		}
		issue.fields.put("updated", now());
	}

	void setField(Issue issue, String f, Object v) throws JSONException {
		boolean isNull = v == null || v == JSONObject.NULL || v == JSONObject.EXPLICIT_NULL;
		Map<String, Object> fs = issue.fields;
		switch (f) {
		case "project":
			break;
		case "issuetype":
			fs.put(f, idOf(issueTypes, v));
			// an issue edited to a standard type is no longer a sub-task and loses its parent
			if (issues.containsKey(issue.id) && !issueTypes.get(fs.get(f)).optBoolean("subtask")) {
				fs.put("parent", null);
			}
			break;
		case "status":
			fs.put(f, idOf(statuses, v));
			break;
		case "priority":
			fs.put(f, idOf(priorities, v));
			break;
		case "resolution":
			fs.put(f, idOf(resolutions, v));
			fs.put("resolutiondate", isNull ? null : now());
			break;
		case "assignee":
		case "reporter":
			fs.put(f, isNull ? null : user(((JSONObject) v).optString("name")).optString("name"));
			break;
		case "fixVersions":
		case "versions":
		case "components": {
			List<Long> ids = new ArrayList<Long>();
			for (JSONObject ref : list(isNull ? null : (JSONArray) v)) {
				ids.add(idOf(f.equals("components") ? components : versions, ref));
			}
			fs.put(f, ids);
			break;
		}
		case "labels":
			fs.put(f, strings(isNull ? null : (JSONArray) v));
			break;
		case "parent":
			fs.put(f, isNull ? null : issue(((JSONObject) v).has("id") ? ((JSONObject) v).getString("id") : ((JSONObject) v).getString("key")).id);
			break;
		case "timetracking": {
			JSONObject t = (JSONObject) v;
			if (t.has("originalEstimate")) {
				fs.put("timeoriginalestimate", seconds(t.getString("originalEstimate")));
				if (!t.has("remainingEstimate") && fs.get("timeestimate") == null) {
					fs.put("timeestimate", fs.get("timeoriginalestimate"));
				}
			}
			if (t.has("remainingEstimate")) {
				fs.put("timeestimate", seconds(t.getString("remainingEstimate")));
			}
			break;
		}
		case "summary":
		case "description":
		case "duedate":
			fs.put(f, isNull ? null : v.toString());
			break;
		default:
			if (!fields.containsKey(f) || !f.startsWith("customfield_")) {
				throw new JiraError(400, "Field '" + f + "' cannot be set. It is not on the appropriate screen, or unknown.");
			}
			if (isNull) {
				fs.remove(f);
			} else {
				fs.put(f, v);
			}
		}
	}

	/** Applies an "update" object: {field: [{"set"|"add"|"remove": value}, ...]}. */
	void update(Issue issue, JSONObject update) throws JSONException {
		for (Iterator<?> it = update.keys(); it.hasNext();) {
			String f = (String) it.next();
			for (JSONObject op : list(update.getJSONArray(f))) {
				if (op.has("set")) {
					setField(issue, f, op.get("set"));
				} else if (op.has("add") || op.has("remove")) {
					boolean add = op.has("add");
					JSONArray now = new JSONArray();
					Object cur = fieldJson(issue, f);
					for (Object o : cur instanceof List ? (List<?>) cur : new ArrayList<Object>()) {
						now.put(o);
					}
					Object v = op.get(add ? "add" : "remove");
					if (add) {
						now.put(v);
					} else {
						JSONArray kept = new JSONArray();
						for (int k = 0; k < now.length(); k++) {
							if (!sameRef(now.get(k), v)) {
								kept.put(now.get(k));
							}
						}
						now = kept;
					}
					setField(issue, f, now);
				}
			}
		}
		issue.fields.put("updated", now());
	}

	private static boolean sameRef(Object a, Object b) {
		if (a instanceof JSONObject && b instanceof JSONObject) {
			JSONObject x = (JSONObject) a;
			JSONObject y = (JSONObject) b;
			return y.has("id") ? x.optString("id").equals(y.optString("id")) : x.optString("name").equals(y.optString("name"));
		}
		return String.valueOf(a).equals(String.valueOf(b));
	}

	public Issue createIssue(JSONObject in, String reporter) throws JSONException {
		Object pref = in.opt("project");
		if (!(pref instanceof JSONObject)) {
			throw new JiraError(400, "project is required");
		}
		JSONObject p = project(((JSONObject) pref).has("id") ? ((JSONObject) pref).optString("id") : ((JSONObject) pref).optString("key"));
		long pid = p.optLong("id");
		issueCounters.put(pid, counter(pid) + 1);
		Issue issue = new Issue(nextId++, p.optString("key") + "-" + counter(pid), pid);
		Map<String, Object> f = issue.fields;
		f.put("issuetype", null);
		f.put("status", idOf(statuses, workflows.get(p.optString("workflow")).optString("initial")));
		// Every new issue starts at the priority named Medium, and idOf answers 400 if no priority
		// has that name; Jira uses the default priority configured for the project.
		f.put("priority", idOf(priorities, "Medium"));
		f.put("resolution", null);
		f.put("reporter", reporter);
		f.put("created", now());
		for (String k : Arrays.asList("fixVersions", "versions", "components", "labels")) {
			f.put(k, new ArrayList<Object>());
		}
		setFields(issue, in);
		if (f.get("issuetype") == null || f.get("summary") == null) {
			throw new JiraError(400, "issuetype and summary are required");
		}
		boolean subtask = issueTypes.get(f.get("issuetype")).optBoolean("subtask");
		if (subtask != (f.get("parent") != null)) {
			throw new JiraError(400, subtask ? "Parent is required for a sub-task" : "Only a sub-task has a parent");
		}
		issues.put(issue.id, issue);
		return issue;
	}

	public void deleteIssue(Issue issue, boolean deleteSubtasks) {
		List<Issue> subs = subtasks(issue.id);
		if (!subs.isEmpty() && !deleteSubtasks) {
			throw new JiraError(400, "The issue has subtasks; pass deleteSubtasks=true to delete them too.");
		}
		for (Issue s : subs) {
			deleteIssue(s, true);
		}
		issues.remove(issue.id);
		links.values().removeIf(l -> l.optLong("source") == issue.id || l.optLong("dest") == issue.id);
	}

	/** Runs a workflow transition; reaching a "done" status sets a resolution, leaving it clears it. */
	public void transition(Issue issue, String transitionId, JSONObject fieldsIn) throws JSONException {
		for (JSONObject t : transitionsJson(issue)) {
			if (t.optString("id").equals(transitionId)) {
				Long to = Long.valueOf(t.getJSONObject("to").getString("id"));
				issue.fields.put("status", to);
				// Setting or clearing the resolution from the status category happens only in this
				// stub; Jira changes the resolution only through the transition's screen or its
				// post functions.
				boolean done = "done".equals(statuses.get(to).optString("category"));
				if (fieldsIn != null && fieldsIn.has("resolution")) {
					setField(issue, "resolution", fieldsIn.get("resolution"));
				} else if (done && issue.fields.get("resolution") == null) {
					setField(issue, "resolution", obj("name", "Done"));
				} else if (!done) {
					setField(issue, "resolution", null);
				}
				issue.fields.put("updated", now());
				return;
			}
		}
		throw new JiraError(400, "Transition id '" + transitionId + "' is not valid for this issue.");
	}

	JSONObject addWorklogEntry(Issue issue, String author, String started, long spent, String comment, JSONObject visibility) {
		JSONObject w = obj("id", nextId++, "author", author, "started", started, "timeSpentSeconds", spent, "comment", comment == null ? "" : comment,
				"created", now());
		if (visibility != null) {
			put(w, "visibility", visibility);
		}
		issue.worklogs.add(w);
		return w;
	}

	/** Logs work; adjustEstimate is new (newEstimate), leave, manual (reduceBy) or auto (the default). */
	public JSONObject addWorklog(Issue issue, JSONObject in, String author, Map<String, String> query) throws JSONException {
		long spent = in.has("timeSpentSeconds") ? in.getLong("timeSpentSeconds") : seconds(in.getString("timeSpent"));
		JSONObject w = addWorklogEntry(issue, author, in.optString("started", now()), spent, str(in, "comment"), in.optJSONObject("visibility"));
		String adjust = query.getOrDefault("adjustEstimate", "auto");
		Long remaining = (Long) issue.fields.get("timeestimate");
		if (adjust.equals("new")) {
			issue.fields.put("timeestimate", seconds(query.get("newEstimate")));
		} else if (adjust.equals("manual")) {
			issue.fields.put("timeestimate", Math.max(0, (remaining == null ? 0 : remaining) - seconds(query.get("reduceBy"))));
		} else if (adjust.equals("auto") && remaining != null) {
			issue.fields.put("timeestimate", Math.max(0, remaining - spent));
		}
		issue.fields.put("updated", now());
		return worklogJson(issue, w);
	}

	public JSONObject createLink(JSONObject in) throws JSONException {
		JSONObject type = in.getJSONObject("type");
		Long typeId = idOf(linkTypes, type);
		Issue source = issueOf(in.getJSONObject("inwardIssue"));
		Issue dest = issueOf(in.getJSONObject("outwardIssue"));
		// as Jira, a link of the same type between the same issues is not made twice
		for (JSONObject l : links.values()) {
			if (l.optLong("type") == typeId && l.optLong("source") == source.id && l.optLong("dest") == dest.id) {
				return l;
			}
		}
		long id = nextId++;
		JSONObject l = obj("id", id, "type", typeId, "source", source.id, "dest", dest.id);
		links.put(id, l);
		source.fields.put("updated", now());
		dest.fields.put("updated", now());
		return l;
	}

	private Issue issueOf(JSONObject ref) {
		return issue(ref.has("id") ? ref.optString("id") : ref.optString("key"));
	}

	public JSONObject createLinkType(JSONObject in) throws JSONException {
		for (JSONObject t : linkTypes.values()) {
			if (t.optString("name").equalsIgnoreCase(in.getString("name"))) {
				throw new JiraError(400, "A link type with the name '" + in.getString("name") + "' already exists.");
			}
		}
		long id = nextId++;
		linkTypes.put(id, obj("id", id, "name", in.getString("name"), "inward", in.getString("inward"), "outward", in.getString("outward")));
		return linkTypeJson(id);
	}

	public JSONObject createField(JSONObject in) throws JSONException {
		String id = "customfield_" + nextId++;
		fields.put(id, obj("id", id, "name", in.getString("name"), "description", in.optString("description"), "type", in.getString("type"),
				"searcherKey", in.optString("searcherKey"), "onDefaultScreen", false));
		JSONObject f = fields.get(id);
		return obj("id", id, "key", id, "name", f.optString("name"), "custom", true, "schema", schemaJson(f));
	}

	public JSONObject createVersion(JSONObject in) throws JSONException {
		JSONObject p = project(in.has("projectId") ? in.getString("projectId") : in.getString("project"));
		long id = nextId++;
		JSONObject v = obj("id", id, "projectId", p.optLong("id"), "name", in.getString("name"), "description", in.optString("description"),
				"released", in.optBoolean("released"), "archived", in.optBoolean("archived"),
				"startDate", str(in, "startDate"), "releaseDate", str(in, "releaseDate"));
		versions.put(id, v);
		return versionJson(id);
	}

	/** Deletes a version; its issues move to the given versions (ids, may be null) or lose it. */
	public void deleteVersion(Long id, String moveFixTo, String moveAffectedTo) {
		get(versions, id.toString(), "version");
		for (Issue i : issues.values()) {
			replaceId(i, "fixVersions", id, moveFixTo);
			replaceId(i, "versions", id, moveAffectedTo);
		}
		versions.remove(id);
	}

	private void replaceId(Issue i, String field, Long id, String to) {
		List<Long> ids = (List<Long>) i.fields.get(field);
		if (ids.remove(id) && to != null && !ids.contains(Long.valueOf(to))) {
			ids.add(Long.valueOf(to));
		}
	}

	public JSONObject createComponent(JSONObject in) throws JSONException {
		JSONObject p = project(in.has("projectId") ? in.getString("projectId") : in.getString("project"));
		long id = nextId++;
		String lead = str(in, "leadUserName");
		if (lead != null) {
			user(lead);
		}
		components.put(id, obj("id", id, "projectId", p.optLong("id"), "name", in.getString("name"), "description", in.optString("description"),
				"lead", lead, "assigneeType", in.optString("assigneeType", "PROJECT_DEFAULT")));
		return componentJson(id, true);
	}

	int countIssues(String field, Long id, boolean unresolvedOnly) {
		int n = 0;
		for (Issue i : issues.values()) {
			if (((List<?>) i.fields.get(field)).contains(id) && (!unresolvedOnly || i.fields.get("resolution") == null)) {
				n++;
			}
		}
		return n;
	}
}
