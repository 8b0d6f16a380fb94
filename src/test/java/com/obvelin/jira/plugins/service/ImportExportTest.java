/*
 * Tests the add-on's import and export servlets over HTTP. Import posts a multipart form naming
 * the project, the issue types for tasks and sub-tasks, a label and the round-trip flag, plus the
 * file. The test then inspects the issues and links the stub Jira received. Export posts each
 * project's task tree as form fields and unpacks the zip it answers, reading each file back with
 * MPXJ. Every request goes through open, which sets the time plan page as Referer, and through
 * read, which fails unless the status is 200.
 */
package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.sf.mpxj.Duration;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.Relation;
import net.sf.mpxj.RelationType;
import net.sf.mpxj.Task;
import net.sf.mpxj.TimeUnit;
import net.sf.mpxj.mspdi.MSPDIWriter;
import net.sf.mpxj.reader.UniversalProjectReader;

import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvelin.jira.interceptor.InstalledAddonTestBase;
import com.obvelin.jira.interceptor.WebHookServletTest;
import com.obvelin.stubjira.JiraData;

/**
 * A project file (here MSPDI XML) is imported into issues of a Jira project, and the chart is
 * exported as MPX, Planner, MSPDI, PMXML or GCP files zipped into one download.
 */
public class ImportExportTest extends InstalledAddonTestBase {

	/** The project tab page the import and export dialogs belong to; opening it sets up the dependency link types. */
	private static String page;

	/**
	 * Runs once for the class; the page URL is kept as the Referer of every later request.
	 */
	@BeforeClass
	public static void prepare() throws Exception {
		page = jira.pageUrl("admin", "DEMO", "/action/timePlan");
		WebHookServletTest.get(page, null);
	}

	@Test
	public void importCreatesTheIssuesTheSubTaskAndTheDependencyOnceOnRoundTrip() throws Exception {
		// Design is a finished two-day task with a one-day child at outline level 2. Build takes
		// three days, is 40% done and follows design finish-to-start.
		ProjectFile plan = new ProjectFile();
		plan.addDefaultBaseCalendar();
		Task design = plan.addTask();
		design.setName("Imp design");
		design.setOutlineLevel(1);
		design.setDuration(Duration.getInstance(2, TimeUnit.DAYS));
		design.setPercentageComplete(100);
		Task sketch = design.addTask();
		sketch.setName("Imp sketch");
		sketch.setOutlineLevel(2);
		sketch.setDuration(Duration.getInstance(1, TimeUnit.DAYS));
		Task build = plan.addTask();
		build.setName("Imp build");
		build.setOutlineLevel(1);
		build.setDuration(Duration.getInstance(3, TimeUnit.DAYS));
		build.setPercentageComplete(40);
		build.addPredecessor(design, RelationType.FINISH_START, null);
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// The plan is written as MSPDI XML bytes, the content uploaded as plan.xml.
		new MSPDIWriter().write(plan, xml);

		String answer = importFile("plan.xml", xml.toByteArray(), false);
		// The answer is a script-style object literal, not strict JSON, so it is checked by its
		// prefix.
		assertTrue(answer, answer.startsWith("{success:true, "));

		JiraData data = jira.getData();
		Map<String, JiraData.Issue> bySummary = new HashMap<String, JiraData.Issue>();
		synchronized (data) {
			for (JiraData.Issue i : data.issues.values()) {
				// String.valueOf turns a missing summary into "null" rather than failing; the "Imp
				// " prefix picks only the imported issues.
				if (String.valueOf(i.fields.get("summary")).startsWith("Imp ")) {
					bySummary.put((String) i.fields.get("summary"), i);
				}
			}
		}
		assertEquals(bySummary.keySet().toString(), 3, bySummary.size());
		JiraData.Issue d = bySummary.get("Imp design");
		JiraData.Issue s = bySummary.get("Imp sketch");
		JiraData.Issue b = bySummary.get("Imp build");
		assertEquals(10000L, d.projectId);
		// Top-level tasks get the form's taskTypeId 10001; the level-2 sketch gets subTaskTypeId
		// 10002.
		assertEquals(10001L, d.fields.get("issuetype"));
		assertEquals(10001L, b.fields.get("issuetype"));
		assertEquals(10002L, s.fields.get("issuetype"));
		// The sub-task's parent is the issue made from its outline parent, and the form's label is
		// set on it.
		assertEquals(d.id, ((Number) s.fields.get("parent")).longValue());
		assertEquals(Arrays.asList("imported"), s.fields.get("labels"));
		// Two days at 8 hours make 57600 s of original estimate; design is 100% done, so nothing
		// remains.
		assertEquals(16 * 3600L, ((Number) d.fields.get("timeoriginalestimate")).longValue());
		assertEquals(0L, ((Number) d.fields.get("timeestimate")).longValue());
		// Build's three days are 24h, or 86400 s; 40% done leaves 60%, so 86400 * 60 / 100 = 51840
		// s remain.
		assertEquals(24 * 3600L * 60 / 100, ((Number) b.fields.get("timeestimate")).longValue());

		// the file exported with round trip holds the issue ids: importing it again adds no second link
		design.setText(1, "" + d.id);
		sketch.setText(1, "" + s.id);
		build.setText(1, "" + b.id);
		xml.reset();
		new MSPDIWriter().write(plan, xml);
		answer = importFile("plan.xml", xml.toByteArray(), true);
		assertTrue(answer, answer.startsWith("{success:true, "));
		int links = 0;
		synchronized (data) {
			for (JSONObject l : data.links.values()) {
				String type = data.linkTypes.get(l.getLong("type")).getString("name");
				// Counts the Finish-to-Start links whose source is build and whose dest is design,
				// the successor being the source.
				links += "Finish-to-Start Dependency".equals(type) && l.getLong("source") == b.id && l.getLong("dest") == d.id ? 1 : 0;
			}
		}
		// One link after two imports: the round-trip import added no second link for the same
		// pair.
		assertEquals(1, links);
	}

	@Test
	public void aFileThatIsNoProjectFileIsRefused() throws Exception {
		String answer = importFile("notes.txt", "just some words".getBytes(StandardCharsets.UTF_8), false);
		// The refusal is a failure answer with an error message, still under status 200, since
		// importFile reads through read.
		assertTrue(answer, answer.startsWith("{success:false, error: '"));
	}

	@Test
	public void exportZipsOneReadableFilePerProject() throws Exception {
		// Two DEMO tasks, addressed by issue id: a 16-hour (57600 s) auto-scheduled parent and an
		// 8-hour (28800 s) manual child.
		String tasks = "[{Id:'" + jira.getData().issue("DEMO-2").id + "', Name:'Catalogue', Duration:57600, StartDate:'2024-04-01T09:00:00',"
				+ " EndDate:'2024-04-02T18:00:00', PercentDone:50, Scheduled:'Auto', Responsible:'bob', children:["
				+ "{Id:'" + jira.getData().issue("DEMO-3").id + "', Name:'Checkout', Duration:28800, StartDate:'2024-04-03T09:00:00',"
				+ " EndDate:'2024-04-03T18:00:00', PercentDone:0, Scheduled:'Manual', children:[]}]}]";
		// Each project's datas is its task tree as a JSON string inside the outer JSON; the second
		// project holds a single zero-duration task.
		String projects = "[{name:'Shop', datas:\"" + tasks + "\"}, {name:'Ops', datas:\"[{Id:'1', Name:'Rollout', Duration:0, children:[]}]\"}]";
		// Pairs of the formatType sent and the file extension expected in the zip; mspid gives
		// .xml.
		String[][] formats = { { "mpx", "mpx" }, { "planner", "planner" }, { "mspid", "xml" }, { "pm", "pm" } };
		for (String[] format : formats) {
			Map<String, byte[]> zip = export(format[0], "false", projects);
			// One entry per project, named after the project.
			assertEquals(zip.keySet().toString(), new HashSet<String>(Arrays.asList("Shop." + format[1], "Ops." + format[1])), zip.keySet());
			// UniversalProjectReader detects the format from the bytes, so one reader checks all
			// four formats.
			ProjectFile shop = new UniversalProjectReader().read(new ByteArrayInputStream(zip.get("Shop." + format[1])));
			assertNotNull(format[0], shop);
			List<String> names = new ArrayList<String>();
			for (Task t : shop.getTasks()) {
				names.add(t.getName());
			}
			assertTrue(format[0] + " " + names, names.containsAll(Arrays.asList("Catalogue", "Checkout")));
		}
		Map<String, byte[]> gcp = export("gcp", "false", projects);
		// GCP is not read with MPXJ; its entry is checked as UTF-8 text holding the task JSON.
		assertTrue(gcp.keySet().toString(), new String(gcp.get("Shop.gcp"), StandardCharsets.UTF_8).contains("\"Name\":\"Checkout\""));
		// an unsupported format fails instead of answering an empty zip
		HttpURLConnection mpp = open("export");
		try (OutputStream out = mpp.getOutputStream()) {
			out.write(("formatType=mpp&projectDatas=" + URLEncoder.encode(projects, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		// The mpp request must end in status 500.
		assertEquals(500, mpp.getResponseCode());
	}

	@Test
	public void tasksUnderAGroupNodeOrATaskKeepTheirDependencies() throws Exception {
		JiraData data = jira.getData();
		long totals = data.issue("DEMO-4").id;
		long persistence = data.issue("DEMO-5").id;
		JSONObject link;
		synchronized (data) {
			// DEMO-5 (Persistence) waits for DEMO-4 (Totals), here addressed by issue id.
			link = data.createLink(new JSONObject().put("type", new JSONObject().put("name", "Finish-to-Start Dependency"))
					.put("inwardIssue", new JSONObject().put("id", persistence)).put("outwardIssue", new JSONObject().put("id", totals)));
		}
		try {
			// Backend, Id C10000, is a group node rather than an issue; under it, Cart (DEMO-3)
			// holds Totals and Persistence as children.
			String tasks = "[{Id:'C10000', Name:'Backend', Duration:0, children:[{Id:'" + data.issue("DEMO-3").id + "', Name:'Cart', Duration:57600, children:["
					+ "{Id:'" + totals + "', Name:'Totals', Duration:28800, children:[]}, {Id:'" + persistence + "', Name:'Persistence', Duration:28800, children:[]}]}]}]";
			String projects = "[{name:'Shop', datas:\"" + tasks + "\"}]";
			for (String groupBy : new String[] { "false", "true" }) {
				ProjectFile shop = new UniversalProjectReader().read(new ByteArrayInputStream(export("mpx", groupBy, projects).get("Shop.mpx")));
				assertNotNull(groupBy, shop);
				Map<String, Task> byName = new HashMap<String, Task>();
				for (Task t : shop.getTasks()) {
					byName.put(t.getName(), t);
				}
				// The group node becomes a task in the file only when ifExportGroupBy is true.
				assertEquals(groupBy, Boolean.valueOf(groupBy), byName.containsKey("Backend"));
				// In both modes Persistence keeps exactly one predecessor, Totals, although both
				// sit two levels down.
				List<Relation> predecessors = byName.get("Persistence").getPredecessors();
				assertEquals(groupBy, 1, predecessors.size());
				assertEquals(groupBy, "Totals", predecessors.get(0).getTargetTask().getName());
			}
		} finally {
			synchronized (data) {
				// Removes the link so later tests find the stub without it.
				data.links.remove(link.getLong("id"));
			}
		}
	}

	private static String importFile(String fileName, byte[] content, boolean roundTrip) throws Exception {
		// The current nanoTime makes the boundary differ per request.
		String boundary = "----imp" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[][] fields = { { "projectId", "10000" }, { "moduleId", "p-pj" }, { "taskTypeId", "10001" }, { "subTaskTypeId", "10002" },
				{ "labels", "imported" }, { "ifRoundTrip", "" + roundTrip } };
		for (String[] f : fields) {
			// Each field is its own part: a boundary line, a Content-Disposition header, a blank
			// line, the value and a CRLF, as multipart/form-data requires.
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		// The closing boundary ends with two extra hyphens.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection con = open("import");
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.toByteArray());
		}
		return new String(read(con), StandardCharsets.UTF_8);
	}

	/** The entries of the zip the export answers, by name. */
	private static Map<String, byte[]> export(String format, String groupBy, String projects) throws Exception {
		HttpURLConnection con = open("export");
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = con.getOutputStream()) {
			out.write(("formatType=" + format + "&ifExportGroupBy=" + groupBy + "&ifRoundTrip=true&projectDatas="
					+ URLEncoder.encode(projects, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		byte[] zip = read(con);
		// Whatever the format, the zip comes as an attachment under one fixed name.
		assertEquals("attachment;filename=msprojectExportFile.zip", con.getHeaderField("Content-disposition"));
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				// On a ZipInputStream, readAllBytes reads only to the end of the current entry, so
				// each entry gets its own bytes.
				entries.put(e.getName(), in.readAllBytes());
			}
		}
		return entries;
	}

	private static HttpURLConnection open(String servlet) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(WebHookServletTest.addonUrl() + "/servlet/" + servlet).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		// Every call carries the time plan page as Referer, as the browser's calls from that page
		// do.
		con.setRequestProperty("Referer", page);
		return con;
	}

	private static byte[] read(HttpURLConnection con) throws Exception {
		// For status 400 or above getInputStream would throw. The error stream is taken instead,
		// so the status assertion reports the code.
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		assertEquals(200, con.getResponseCode());
		return in.readAllBytes();
	}
}
