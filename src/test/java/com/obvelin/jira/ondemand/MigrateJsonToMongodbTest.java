/*
 * Runs MigrateJsonToMongodb over a temporary data folder and checks MongoDbStorage's row,
 * change-tracking and namespace operations against an in-memory MongoServer bound to a free local
 * port. One server and one storage instance serve the whole class, so documents saved by one test
 * remain for the others. The test that counts the rows of jira_server.json first saves that array
 * whole, so its counts do not depend on the order in which the tests run.
 */
package com.obvelin.jira.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The migration and the storage rules against an in-memory MongoDB server on this machine.
 * MongoDbStorage keeps one instance per JVM, so both tests share the server, and the instance is
 * built here with the local URI before the migration asks for RuntimeConfig.MONGO_HOST.
 */
public class MigrateJsonToMongodbTest {
	private static MongoServer server;
	private static MongoDbStorage storage;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() {
		server = new MongoServer(new MemoryBackend());
		// bind() with no address picks a free port, and the URI is built from it.
		String uri = "mongodb://127.0.0.1:" + server.bind().getPort() + "/";
		// Code that reads the mongo.uri property reaches this same server.
		System.setProperty("mongo.uri", uri);
		storage = MongoDbStorage.getInstance(uri);
	}

	@AfterClass
	public static void stopServer() {
		// The storage closes its connection before the server it talks to shuts down.
		storage.close();
		server.shutdown();
	}

	@Test
	public void migratesDataFolder() throws Exception {
		File data = tmp.newFolder("connection");
		FileUtils.write(new File(data, "jira_server.json"),
				"[{\"clientKey\":\"c1\",\"sharedSecret\":\"s1\"},{\"clientKey\":\"c2\",\"sharedSecret\":\"s2\"}]", StandardCharsets.UTF_8);
		// The file name c1_settings.json is expected to end up under the namespace c1:settings.
		FileUtils.write(new File(data, "c1_settings.json"), "{\"view\":\"month\",\"days\":[1,2]}", StandardCharsets.UTF_8);

		MigrateJsonToMongodb.main(new String[] { data.getPath() });

		JSONArray servers = storage.loadJsonArray("jira_server.json");
		assertEquals(2, servers.size());
		// Rows keep their order: the second element is c2's.
		assertEquals("s2", servers.getJSONObject(1).getString("sharedSecret"));
		JSONObject settings = storage.loadJsonObject("c1:settings");
		assertEquals("month", settings.getString("view"));
		assertEquals(2, settings.getJSONArray("days").size());
	}

	@Test
	public void updatesRemovesAndReportsChanges() throws Exception {
		storage.saveJsonArray("jira_server.json", JSONArray.fromObject("[{\"clientKey\":\"a\",\"v\":1},{\"clientKey\":\"b\",\"v\":1}]"));
		// The highest row id before the changes is the cut-off that getUpdateRowsSince uses below.
		Object rowId = storage.getMaxRowId(storage.loadJsonArray("jira_server.json"));

		// The second argument picks the row by clientKey a, and the third is its new content.
		storage.insertOrUpdateJsonObject("jira_server.json", JSONObject.fromObject("{\"clientKey\":\"a\"}"),
				JSONObject.fromObject("{\"clientKey\":\"a\",\"v\":2}"));
		storage.removeJsonObject("jira_server.json", JSONObject.fromObject("{\"clientKey\":\"b\"}"),
				JSONObject.fromObject("{\"clientKey\":\"b\",\"v\":1}"));

		JSONArray rows = storage.loadJsonArray("jira_server.json");
		assertEquals(1, rows.size());
		assertEquals(2, rows.getJSONObject(0).getInt("v"));
		JSONArray changed = new JSONArray();
		JSONArray deleted = new JSONArray();
		// Since the cut-off, row a counts as changed and row b as deleted.
		storage.getUpdateRowsSince("jira_server.json", rowId, changed, deleted);
		assertEquals(1, changed.size());
		assertEquals("a", changed.getJSONObject(0).getString("clientKey"));
		assertEquals(1, deleted.size());
		assertEquals("b", deleted.getJSONObject(0).getString("clientKey"));

		// Settings: one document per namespace, replaced whole and removed by its __ganttid__.
		JSONObject id = JSONObject.fromObject("{\"__ganttid__\":\"u_1.json\"}");
		storage.saveJsonObject("u:1", JSONObject.fromObject("{\"x\":1,\"y\":1}"));
		// The document is replaced whole, so y is gone and only x:2 remains.
		storage.insertOrUpdateJsonObject("u:1", id, JSONObject.fromObject("{\"x\":2}"));
		assertEquals("{\"x\":2}", stripIds(storage.loadJsonObject("u:1")).toString());
		storage.removeJsonObject("u:1", id, null);
		assertTrue(storage.loadJsonObject("u:1").isEmpty());
	}

	@Test
	public void anArrayOfAnotherNamespaceKeepsItsElementsAndTheOtherNamespaces() throws Exception {
		storage.saveJsonObject("u:2", JSONObject.fromObject("{\"x\":1}"));
		// Saving an array under u:3 must leave u:2 untouched and keep the elements in their order.
		storage.saveJsonArray("u:3", JSONArray.fromObject("[{\"a\":1},{\"a\":2}]"));
		assertEquals("[{\"a\":1},{\"a\":2}]", storage.loadJsonArray("u:3").toString());
		assertEquals(1, storage.loadJsonObject("u:2").getInt("x"));
	}

	/**
	 * Removes _id and __ganttid__, which the storage adds to documents, so a comparison sees only
	 * the saved fields.
	 */
	private static JSONObject stripIds(JSONObject o) {
		o.remove("_id");
		o.remove("__ganttid__");
		return o;
	}
}
