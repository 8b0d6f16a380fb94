/*
 * Keeps JSON documents for the Gantt add-on in a MongoDB database named ganttdb, turning
 * net.sf.json values into driver DBObjects and back with the static encode and decode methods.
 * Every namespace except SERVER_KEY_FILE is mapped onto the single userconfig.json collection and
 * told apart by a __ganttid__ field built by getSearchId. The SERVER_KEY_FILE collection instead
 * holds one row per Jira instance. Deletions there leave marker rows flagged DELETED, and
 * getUpdateRowsSince and getMaxRowId let callers poll for rows whose _id is past the last one
 * seen. The shared client comes from the lazily built getInstance singleton.
 */
package com.obvelin.jira.ondemand;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.obvelin.jira.util.TraceLogUtil;

import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.bson.types.ObjectId;

public class MongoDbStorage implements IJsonStorage {
	private static final String JSON_SUFFIX = ".json";
	private static final String $SET = "$set";

	private static final String DB_NAME = "ganttdb";
	
	/**
	 * Holds the search id from getSearchId; a unique index on it in userconfig.json gives each
	 * namespace one document.
	 */
	private static final String KEY_FIELD = "__ganttid__";

	/**
	 * Field of the userconfig.json document that holds the whole array for non-server keys.
	 */
	private static final String ARRAY_FIELD = "__array__";
	
	
	private static final String USER_CONFIG_JSON = "userconfig" + JSON_SUFFIX;
	
	private static MongoDbStorage instance;

	
	private MongoClient mongo;
	
	private DB db;
	
	MongoDbStorage(String host) throws UnknownHostException{
			MongoClientURI uri = new MongoClientURI(host); 
			mongo = new MongoClient(uri);
			db = mongo.getDB(DB_NAME);
		// With null, both collections get their unique index.
		createIndex(null);

	}
	
	/**
	 * Builds the unique index for the named collection, or for both when the name is null.
	 * Failures are only logged, so a missing index never stops startup.
	 */
	private void createIndex(String collectionName){
		try {
			if(collectionName == null || USER_CONFIG_JSON.equals(collectionName)){
				DBCollection table = db.getCollection(USER_CONFIG_JSON);
				table.ensureIndex(new BasicDBObject(KEY_FIELD, 1), "__ganttid__index", true);
			}
			if(collectionName == null || SERVER_KEY_FILE.equals(collectionName)){
				DBCollection table = db.getCollection(SERVER_KEY_FILE);
				// Unique on clientKey, so the server collection holds at most one row per Jira
				// instance, deletion markers included.
				table.ensureIndex(new BasicDBObject(JiraInstanceConfig.CLIENT_KEY, 1), "clientKey_index", true);
			}
		} catch (Exception e) {
			TraceLogUtil.logException("Cannot create index in mongod", e);
		}
	}
    
	public static MongoDbStorage getInstance(){
		return getInstance(RuntimeConfig.MONGO_HOST);
	}

	/**
	 * The host is only used on the first successful call. If construction throws, the trace is
	 * printed, null is returned and the next call tries again.
	 */
	public static MongoDbStorage getInstance(String host){
		try {
			if (instance == null){
				instance = new MongoDbStorage(host);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return instance;
	}
	
	public void close(){
		try {
			if (mongo != null){
				mongo.close();
			}
		} catch (Exception e) {
			TraceLogUtil.logException(e);
		}
	}
	
	@Override
	public JSONObject loadJsonObject(String namespace) throws Exception {
		DBCollection table = getCollection(namespace);
		
		BasicDBObject searchQuery = new BasicDBObject();
		searchQuery.put(KEY_FIELD, getSearchId(namespace));
		// When nothing matches, findOne gives null and decode(null) returns an empty JSONObject,
		// so callers never get null here.
		return decode(table.findOne(searchQuery));
	}

	/**
	 * Names without the .json suffix get ':' replaced by '_' and the suffix added, e.g. "a:b"
	 * becomes "a_b.json". Names already ending in .json are kept as they are, colons included.
	 */
	private String getSearchId(String namespace) {
		if (!namespace.endsWith(JSON_SUFFIX)){
			namespace = namespace.replace(':', '_') + JSON_SUFFIX;
		}
		return namespace;
	}

	@Override
	public JSONArray loadJsonArray(String key) throws Exception {
		DBCollection table = getCollection(key);
		if (!table.getName().equals(SERVER_KEY_FILE)){
			// Any key other than the server file reads the __array__ field of its own userconfig
			// document and gets an empty array when that field is absent.
			JSONArray saved = loadJsonObject(key).optJSONArray(ARRAY_FIELD);
			return saved == null ? new JSONArray() : saved;
		}
		
		JSONArray array = new JSONArray();
		BasicDBObject searchQuery = new BasicDBObject();
		
		searchQuery.put(KEY_FIELD, getSearchId(key));
		
		DBCursor cursor = table.find(searchQuery);

		while (cursor.hasNext()) {
			DBObject n = cursor.next();
			// Deletion markers left by removeJsonObject are skipped, so only live instances are
			// returned.
			if(n.containsKey(DELETED)){
				continue;
			}
			array.add(decode(n));
		}
		return array;
	}

	
	@Override
	public void insertOrUpdateJsonObject(String namespace, JSONObject condition,JSONObject obj) throws Exception {
		DBCollection table = getCollection(namespace);
		try {
			DBObject dbObject = encode(obj);
			String searchId = getSearchId(namespace);
			// The search id is stamped onto the stored document so that loads by namespace can
			// find it.
			dbObject.put(KEY_FIELD, searchId);
			DBObject querySearch = encode(condition);
			if (table.getName().equals(SERVER_KEY_FILE)){
				// The matching row is removed before the insert because the unique clientKey index
				// would reject a second row for the same key. This also clears a deletion marker
				// for a key being added again.
				table.remove(querySearch);
				table.insert(dbObject);
			}else{
				// Upsert of a single document: it is created when the condition matches nothing.
				table.update(querySearch, dbObject,true,false); 
			}
		} catch (Exception e) {
			// Errors are logged and not rethrown, even though the method declares Exception.
			TraceLogUtil.logException("Cannot insertOrUpdateJsonObject jsonObject to mongodb [" + namespace + "]", e);
		}
	}

	@Override
	public void getUpdateRowsSince(String namespace, Object rowId,JSONArray changed,JSONArray deleted) {
		// A null or non-ObjectId id means no baseline is known, so nothing is reported.
		if (rowId == null || !(rowId instanceof ObjectId)){
			return;
		}
		try {
			DBCollection table = getCollection(namespace);
			BasicDBObject searchQuery = new BasicDBObject().append(_ID, new BasicDBObject().append("$gt", rowId));
			
			DBCursor cursor = table.find(searchQuery);  

			while (cursor.hasNext()) {
				JSONObject obj = decode(cursor.next());
				// Rows are sorted by the DELETED flag: markers go to deleted and the others go to
				// changed.
				if(obj.containsKey(DELETED)){
					deleted.add(obj);
				}else{
					changed.add(obj);
				}
				
			}
		} catch (Exception e) {
			TraceLogUtil.logException("Error in getUpdateRowsSince rowId: [" + rowId + "]", e);
			return;
		}
	}

	@Override
	public Object getMaxRowId(JSONArray array) {
		int s = array.size();
		ObjectId max = null;
		for(int i = 0 ; i < s ; i++){
			JSONObject row = array.getJSONObject(i);
			Object id = row.get(_ID);
			if (id != null){
				// decode turns ObjectIds into hex strings, so they are parsed back here to compare
				// them.
				if (id instanceof String){
					id = new ObjectId((String)id);
				}
				if(id instanceof ObjectId){
					if (max == null){
						max = (ObjectId)id;
					} else if (max.compareTo((ObjectId)id) < 0){
						max = (ObjectId)id;
					}
				}
				
			}
		}
		// Null when no row has a usable _id, for example on an empty array.
		return max;
	}

	
	@Override
	public void saveJsonObject(String namespace, JSONObject obj) throws Exception {
		DBCollection table = getCollection(namespace);
		DBObject dbObject = encode(obj);
		String searchId = getSearchId(namespace);
		dbObject.put(KEY_FIELD, searchId);
		try {
			// Upsert keyed on the search id: it replaces the namespace's one document or creates
			// it.
			table.update(new BasicDBObject(KEY_FIELD, searchId), dbObject,true,false);
		} catch (Exception e) {
			TraceLogUtil.logException("Cannot saveJsonObject to mongodb [" + obj.toString() + "]", e);
		}
	}

	
	@Override
	public void saveJsonArray(String key, JSONArray obj) throws Exception {
		String id = getSearchId(key);
		DBCollection table = getCollection(key);
		// The other keys share userconfig.json, whose unique __ganttid__ index holds one document
		// per key: their array is kept whole in that document, and the other keys' rows stay.
		if (!table.getName().equals(SERVER_KEY_FILE)){
			saveJsonObject(key, new JSONObject().element(ARRAY_FIELD, obj));
			return;
		}
		// Dropping removes every row of the server collection.
		removeAllRows(table);
		DBObject dbObject = encode(obj);

		if (dbObject instanceof BasicDBList){
			BasicDBList list = (BasicDBList) dbObject;
			Iterator<Object> it = list.iterator();
			while(it.hasNext()){
				// Each array element must encode to a DBObject, i.e. be a JSON object. Every row
				// gets the same search id so that loadJsonArray finds them all.
				DBObject o = (DBObject) it.next();
				o.put(KEY_FIELD, id);
				table.insert(o); 
			}
		}else{
			dbObject.put(KEY_FIELD, id);
			table.insert(dbObject); 
		}
	}

	
	@Override
	public void removeJsonObject(String key, JSONObject cond, JSONObject obj) throws Exception {
		DBCollection table = getCollection(key);
		DBObject dbCond = encode(cond);
		if (table.getName().equals(SERVER_KEY_FILE)){
			// keep a marker row so other instances see the deletion
			table.remove(dbCond);
			// The marker is built from the full object, so it keeps the clientKey that pollers
			// need to drop the entry.
			DBObject newDoc = encode(obj).append(DELETED, true); 
			table.insert(newDoc);
		}else{
			table.remove(dbCond);
		}
	}

	@Override
	public boolean supportRandomAccess() {
		// True, so WebAppConfig writes single rows rather than rewriting the whole array.
		return true;
	}

	private void removeAllRows(DBCollection table) {
		String name = table.getName();
		try {
			table.drop();
			// Recreates only the index of the collection just dropped.
			createIndex(name);
		} catch (Exception e) {
			TraceLogUtil.logException("Error when remove all rows from [" + name + "]", e);
		}

	}

	
	private DBCollection getCollection(String namespace){
		// Every namespace other than the server file shares the userconfig.json collection.
		if(!namespace.equals(SERVER_KEY_FILE)){
			namespace = USER_CONFIG_JSON;
		}
		return db.getCollection(namespace);
		
	}
	
    public static DBObject encode( JSONArray array )
    {
        BasicDBList result = new BasicDBList();
        try {
			for(int i = 0 ; i < array.size() ; i++){
				Object item = array.get(i);
				
				// Nested objects and arrays are encoded recursively, and any exception makes the
				// whole result null.
				if(item instanceof JSONObject){
					result.add( encode( (JSONObject) item ) );
				}else if(item instanceof JSONArray){
					result.add( encode( (JSONArray) item ) );
				}else{
					result.add( item );
				}
			}
			return result;
        } catch (Exception e) {
        	return null;
        }
    }   

    public static BasicDBObject encode( JSONObject object )
    {
        BasicDBObject result = new BasicDBObject();
        try {
			Iterator<?> keys = object.keys();
			while(keys.hasNext()){
				String key = (String) keys.next();
				Object value = object.get(key);
				if(value instanceof JSONArray){
					result.put( key, encode( (JSONArray )value ) );
				}else if(value instanceof JSONObject){
					result.put( key, encode( (JSONObject )value ) );
				}else{
					result.put( key, value );
				}
			}
			return result;
        } catch (Exception e) {
        	return null;
        }
    }   

    public static JSONObject decode( DBObject dbObject )
    {
        JSONObject result = new JSONObject();
        try {
			if(dbObject != null){
				Set<?> keys = dbObject.keySet();
				Iterator<?> it = keys.iterator();
				while(it.hasNext()){
					String key = (String) it.next();
					Object value = dbObject.get(key);
					// BasicDBList is itself a DBObject, so it must be tested first or lists would
					// decode as objects keyed "0", "1" and so on.
					if(value instanceof BasicDBList){
						result.put( key, decode( (BasicDBList) value ) );
					}else if(value instanceof DBObject){
						result.put( key, decode( (DBObject) value ) );
					}else if(value instanceof ObjectId){
						// ObjectIds become hex strings so that the result holds plain JSON values.
						result.put( key, ((ObjectId)value).toHexString() );
					}else{
						result.put( key, value );
					}
				}
			}
			return result;
        } catch (Exception e) {
        	return null;
        }
    }   

    public static JSONArray decode( BasicDBList list )
    {
        JSONArray result = new JSONArray();
        try {
			for(int i = 0 ; i < list.size() ; i++){
				Object item = list.get(i);
					
				if(item instanceof BasicDBList){
					result.add( decode( (BasicDBList) item ) );
				}else if(item instanceof DBObject){
					result.add( decode( (DBObject) item ) );
				}else{
					result.add( item );
				}
			}
			return result;
        } catch (Exception e) {
        	return null;
        }
    }   
	/**
	 * Prints the first row of the server collection as JSON, or {} when the collection is empty.
	 */
	public static void main(String[] args) {
		MongoDbStorage db = MongoDbStorage.getInstance();
		JSONObject json = new JSONObject();
		try {
			json.put("clientKey" , "clientKeyTest");
			DBObject found = db.getCollection(SERVER_KEY_FILE).findOne();
			
			
			json = MongoDbStorage.decode(found);
			

			System.out.println(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
