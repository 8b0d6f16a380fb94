/*
 * Caches Jira instance configs in memory, keyed by clientKey, with parallel maps for public keys
 * and shared secrets, all kept in line with rows stored under jira_server.json. Each public
 * synchronized accessor first calls init. On the first call init loads every row; on later calls
 * it applies only the rows stored past maxRowId, so changes made by other processes are picked up.
 * Writes update the maps first and then either store or remove the single row, when the store
 * allows random access, or rewrite the whole array.
 */
package com.obvelin.jira.ondemand;

import com.obvelin.jira.util.TraceLogUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class WebAppConfig {
	/**
	 * Built eagerly, so the storage lookup in the field initializer runs when the class loads.
	 */
	private static WebAppConfig instance = new WebAppConfig();

	private String webRootFolder;
	private LinkedHashMap<String, JiraInstanceConfig> jiraInstances;
	private Map<String, String> publicKeys;
	private Map<String, String> sharedSecrets;
	
	
	private IJsonStorage store = JsonStorageFactory.getJsonStorage(null);
	/**
	 * The highest stored row id seen so far; while it is null, getUpdateRowsSince reports nothing
	 * and no remote changes are seen.
	 */
	private Object maxRowId;
	
	public static WebAppConfig getInstance() {
		return instance;
	}

	private WebAppConfig() {
	}

	public String getWebRootFolder() {
		return webRootFolder;
	}

	public void setWebRootFolder(String webRootFolder) {
		this.webRootFolder = webRootFolder;
	}

	public synchronized void removeJiraInstanceConfig(JiraInstanceConfig c) {
		init();
		String clientKey = c.getClientKey();
		// Configs without a clientKey or public key are ignored and left in place.
		if (jiraInstances != null && clientKey != null && c.getPublicKey() != null) {
			jiraInstances.remove(clientKey);
			publicKeys.remove(clientKey);
			sharedSecrets.remove(clientKey);
			try {
				if (store.supportRandomAccess()){
					store.removeJsonObject(CLIENT_KEY_SERVER_JSON, c.primaryKeyToJson(), c.toJSON());
				}else{
					// The full array is rewritten from the maps, which no longer hold the removed
					// key.
					save();
				}
			} catch (Exception e) {
				TraceLogUtil.logException("Error WebAppConfig removeJiraInstanceConfig()", e);
			}
		}
	}

	public synchronized void addJiraInstanceConfig(JiraInstanceConfig c) {
		init();
		String clientKey = c.getClientKey();
		if (clientKey != null && c.getPublicKey() != null) {
			// An existing entry with the same clientKey is replaced.
			jiraInstances.put(clientKey, c);
			publicKeys.put(clientKey, c.getPublicKey());
			sharedSecrets.put(clientKey, c.getSharedSecret());
			try {
				if (store.supportRandomAccess()){
					store.insertOrUpdateJsonObject(CLIENT_KEY_SERVER_JSON, c.primaryKeyToJson(), c.toJSON());
				}else{
					save();
				}
			} catch (Exception e) {
				TraceLogUtil.logException("Error WebAppConfig addJiraInstanceConfig()", e);
			}

		}
	}

	private void init() {
		// A null map means nothing has been loaded yet, because all three maps are created
		// together.
		if (jiraInstances == null){
			jiraInstances = new LinkedHashMap<String, JiraInstanceConfig>();
			publicKeys = new HashMap<String, String>();
			sharedSecrets = new HashMap<String, String>();
			load();
		}else{
			checkUpdate();
		}
	}


	private void checkUpdate() {
		JSONArray changed = new JSONArray();
		JSONArray deleted = new JSONArray();
		store.getUpdateRowsSince(CLIENT_KEY_SERVER_JSON, maxRowId, changed, deleted);
		// Deletions are applied before changes, so a key that appears in both batches ends up
		// present.
		int size = deleted.size();
		for(int i = 0 ; i < size ; i++){
			JSONObject o = deleted.getJSONObject(i);
			String clientKey = o.optString(JiraInstanceConfig.CLIENT_KEY);
			//remove it
			jiraInstances.remove(clientKey);
			publicKeys.remove(clientKey);
			sharedSecrets.remove(clientKey);
		}
		
		int s = changed.size();
		if(s > 0){
			for(int i = 0 ; i < s ; i++){
				//update it.
				JiraInstanceConfig c = new JiraInstanceConfig(changed.getJSONObject(i));
				jiraInstances.put(c.getClientKey(), c);
				publicKeys.put(c.getClientKey(), c.getPublicKey());
				sharedSecrets.put(c.getClientKey(), c.getSharedSecret());
			}
			// Only changed rows move maxRowId forward, so deletion markers are returned again on
			// later checks; removing a key that is already gone does nothing.
			maxRowId = store.getMaxRowId(changed);
		}
	}

	private static final String CLIENT_KEY_SERVER_JSON = "jira_server.json";

	private void load() {
		try {
			JSONArray array = store.loadJsonArray(CLIENT_KEY_SERVER_JSON);
			int size = array.size();
			for (int i = 0; i < size; i++) {
				JiraInstanceConfig c = new JiraInstanceConfig(array.getJSONObject(i));
				jiraInstances.put(c.getClientKey(), c);
				publicKeys.put(c.getClientKey(), c.getPublicKey());
				sharedSecrets.put(c.getClientKey(), c.getSharedSecret());
			}
			// Null when the store holds no rows, which disables polling until a later load.
			maxRowId = store.getMaxRowId(array);
			
		} catch (Exception e) {
			// After a failure the maps keep whatever rows were read, and init will not call load
			// again.
			TraceLogUtil.logException("Error WebAppConfig load()", e);
		}
	}

	private void save() {
		try {
			JSONArray array = new JSONArray();
			Collection<JiraInstanceConfig> configs = jiraInstances.values();
			for (JiraInstanceConfig c : configs) {
				// The LinkedHashMap keeps insertion order, so rows are written in the order they
				// were added.
				array.add(c.toJSON());
			}

			store.saveJsonArray(CLIENT_KEY_SERVER_JSON, array);
		} catch (Exception e) {
			TraceLogUtil.logException("Error WebAppConfig save()", e);
		}
	}

	/**
	 * Loads the stored configs and writes them straight back through save.
	 */
	public static void main(String[] args) {
		String root = "/temp/export";
		WebAppConfig.getInstance().setWebRootFolder(root);
		WebAppConfig.getInstance().init();
		WebAppConfig.getInstance().save();
	}

	public synchronized String getPublicKey(String clientKey) {
		init();
		// Returns null for an unknown clientKey.
		return publicKeys.get(clientKey);
	}

	public synchronized String getSharedSecret(String clientKey) {
		init();
		return sharedSecrets.get(clientKey);
	}
	
	
}
