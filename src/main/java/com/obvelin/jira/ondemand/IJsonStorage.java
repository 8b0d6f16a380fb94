package com.obvelin.jira.ondemand;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Storage contract for JSON documents, where the namespace is the only key; a namespace holds
 * either one object or one array.
 */
public interface IJsonStorage {

    /**
     * save some data, the unique key is namespace, only support json array&object
     * @param namespace
     * @param json
     * @throws Exception
     */
	public void saveJsonObject(String namespace, JSONObject json)
			throws Exception;

	/**
	 * Replaces whatever the namespace held before with this array.
	 */
	public void saveJsonArray(String namespace, JSONArray array)
			throws Exception;

	public JSONObject loadJsonObject(String namespace) throws Exception;
	
	public JSONArray loadJsonArray(String namespace) throws Exception;

	/**
	 * Namespace whose content is stored as a JSON array rather than an object.
	 */
	static final String SERVER_KEY_FILE = "jira_server.json";
    /**
     * remove a json object  based on a condition
     * @param namespace
     * @param conditionJson if null, remove all. or remove matched by json property(e.g equals)
     * @throws Exception
     */
	public void removeJsonObject(String namespace, JSONObject conditionJson,
			JSONObject json) throws Exception;
	
	/**
	 * insert or update a json object based on a condition
	 * @param namespace
	 * @param conditionJson
	 * @param json
	 * @throws Exception
	 */
	public void insertOrUpdateJsonObject(String namespace,
			JSONObject conditionJson, JSONObject json) throws Exception;

    /**
     * Does storage support mutable/random , or is it append only
     * @return
     */
    public boolean supportRandomAccess();

    /**
     * How to set incremental, signed by the highest id
     * @param data
     * @return
     */
    public Object getMaxRowId(JSONArray data);

    /**
     * Incremental get to avoid load all data, some implement my do nothing
     * @param namespace the collection name
     * @param latestId
     * @param addData
     * @param deletedData
     */
    public void getUpdateRowsSince(String namespace, Object latestId, JSONArray addData, JSONArray deletedData);

    /**
     * condition, use mongodb ID
     */
    public static final String _ID = "_id";
    /**
     * deleted flag for sync operation
     */
    public static final String DELETED="__deleted__";
}
