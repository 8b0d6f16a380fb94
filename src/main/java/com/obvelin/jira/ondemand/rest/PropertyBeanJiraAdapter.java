/*
 * Keeps key/value properties for the entities of one product in a single JSON document that is
 * loaded and saved through IJsonStorage. getInstance holds one adapter per product id in a static
 * map, and each adapter reads the whole document once in its constructor. getSubPropertyBean hands
 * out SimplePropertyBean views, one per entity key, cached in beanMap. Every write through a bean
 * changes its sub-object and then writes the whole product document back to storage.
 */
package com.obvelin.jira.ondemand.rest;

import com.obvelin.jira.api.IPropertyBean;
import com.obvelin.jira.ondemand.IJsonStorage;
import com.obvelin.jira.ondemand.JsonStorageFactory;
import com.obvelin.jira.ondemand.WebAppConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class PropertyBeanJiraAdapter {

    private JSONObject productProperties;
    private String productPropertyFile;
    public Map<String,IPropertyBean>  beanMap = new HashMap<String,IPropertyBean>();
    public static Map<String,PropertyBeanJiraAdapter>  instances = new HashMap<String,PropertyBeanJiraAdapter>();
    /**
     * A view onto one entity's sub-object inside the shared product document; edits go to that
     * sub-object and are persisted by save.
     */
    class SimplePropertyBean implements IPropertyBean{

        private JSONObject subProperties;
        private String entityKey;

        public SimplePropertyBean(String entityKey, JSONObject subProperties){
            this.entityKey = entityKey;
            this.subProperties = subProperties;
        }
        /**
         * Null means either the key is absent or its value could not be read as text.
         */
        public String getText(String key) {
            try{
                if(!subProperties.has(key)){
                    return null;
                }
                return subProperties.getString(key);
            }catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Returns a new list of the current keys, so later edits do not change it.
         */
        public Collection<String> getKeys() {
            Iterator itor = subProperties.keys();
            Collection<String> keys = new ArrayList<String>();
            while(itor.hasNext()){
                keys.add((String)itor.next());
            }
            return keys;
        }

        public boolean exists(String key) {
            return subProperties.has(key);
        }

        /**
         * Reads the nested JSON object stored under the key into a map; nested objects and arrays
         * become their JSON text, other values are kept as they are. A missing key gives an empty
         * map.
         */
        public Map getMapFromXml(String key) {
            JSONObject configs = getJSONObject(subProperties,key);
            Map<String,Object> map = new HashMap<String,Object> ();
            if(configs != null){
                Iterator itor = configs.keys();
                while(itor.hasNext()){
                    String propKey = (String)itor.next();
                    try {
                        Object val = configs.get(propKey);
                        if(val instanceof JSONObject || val instanceof JSONArray){
                            map.put(propKey, val.toString());
                        }else{
                            map.put(propKey,val);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return map;
            }
            return map;
        }

        public void setText(String key, String value) {
            try {
                subProperties.put(key,value);
                save();
            } catch (Exception e) {
               e.printStackTrace();
            }
        }
        public void remove(String key) {
            subProperties.remove(key);
            save();
        }
        /**
         * The map is stored as the JSON text of an object built from its entries, not as a nested
         * object.
         */
        public void setMapAsXml(String key, Map map) {
           try{
               JSONObject mapObj = toJSONObject(map);
               subProperties.put(key,mapObj.toString());
               save();
           }catch(Exception e){
               e.printStackTrace();
           }
        }
        /**
         * If a put fails partway, the entries added so far are still returned.
         */
        private JSONObject toJSONObject(Map map){
            JSONObject mapObj = new JSONObject();
            try{
                Set<String> keys = map.keySet();
                for(String k:keys){
                    mapObj.put(k,map.get(k));
                }
                return mapObj;
            }catch(Exception e){
                e.printStackTrace();
            }
            return mapObj;
        }
        /**
         * Putting the sub-object back under its key is needed because getJSONObject may have
         * returned a fresh empty object not yet attached to the document; the first save attaches
         * it. The whole product document is then written, with failures only printed.
         */
        public void save() {
            try{
                productProperties.put(entityKey,subProperties);
                IJsonStorage store = JsonStorageFactory.getJsonStorage(null);
                store.saveJsonObject(productPropertyFile,productProperties);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * The product id also serves as the storage name. Synchronization keeps concurrent first calls
     * from creating two adapters for one product.
     */
    public static synchronized PropertyBeanJiraAdapter getInstance(String productId) {
        PropertyBeanJiraAdapter propertyBeanJiraAdapter = instances.get(productId);
        if(propertyBeanJiraAdapter!=null){
                return propertyBeanJiraAdapter;
        }
        propertyBeanJiraAdapter = new PropertyBeanJiraAdapter(productId);
        instances.put(productId,propertyBeanJiraAdapter);
        return propertyBeanJiraAdapter;
    }
    /**
     * If loading fails, this throws, so getInstance keeps no adapter and the next call loads the
     * file again.
     */
    private PropertyBeanJiraAdapter(String productPropertyFile){
       try{
            this.productPropertyFile = productPropertyFile;
            IJsonStorage store = JsonStorageFactory.getJsonStorage(null);
            this.productProperties = store.loadJsonObject(productPropertyFile);
       }catch(Exception e){
           throw new IllegalStateException("Cannot load the properties of " + productPropertyFile, e);
       }
    }
    /*
        returns the child object stored under the key, or an empty object if there is none
     */
    private JSONObject getJSONObject(JSONObject obj,String key){
        try{
            if(obj.has(key)){
                return obj.getJSONObject(key);
            }
        }catch(Exception e){
        }
        return new JSONObject();
    }
    /**
     * Beans are cached per product (tenant) by entity key, e.g. ("issue", 42) gives "issue-42"; a
     * null id gives "issue-null".
     */
    public synchronized IPropertyBean getSubPropertyBean(String entityName,Long entityId) {
            String entityKey = entityName+"-"+entityId;
            IPropertyBean bean = beanMap.get(entityKey);
            if(bean == null){
                JSONObject subProperties = getJSONObject(productProperties,entityKey);
                bean = new SimplePropertyBean(entityKey,subProperties);
                beanMap.put(entityKey,bean);
             }
             return bean;
    }
    /**
     * Round-trips a map through storage; the second lookup with the same product id and entity
     * returns the same cached adapter and bean as the first.
     */
    public static void main(String[] args){
        WebAppConfig.getInstance().setWebRootFolder("/temp/export");
        IPropertyBean propertyBeanJiraAdapter = PropertyBeanJiraAdapter.getInstance("http://localhost:2990/jira/").getSubPropertyBean("key",1l);
        Map map =new HashMap();
        map.put("int",123);
        map.put("bool",Boolean.TRUE);
        map.put("str","sssss");
        propertyBeanJiraAdapter.setMapAsXml("xml",map);

        IPropertyBean propertyBeanJiraAdapter1 = PropertyBeanJiraAdapter.getInstance("http://localhost:2990/jira/").getSubPropertyBean("key",1l);

        Map map1 = propertyBeanJiraAdapter1.getMapFromXml("xml");

        Integer integer = (Integer)map1.get("int");
        Boolean b =(Boolean)map1.get("bool");
        String s =(String)map1.get("str");

    }

}
