package com.obvelin.jira.ondemand;

import java.util.Properties;

/**
 * a factory to choose json data storage
 */
public class JsonStorageFactory{
	/**
	 * The properties are ignored; file storage is always returned.
	 */
	public static IJsonStorage getJsonStorage(Properties configProperties){
		return new JsonFileStorage();
	}
}
