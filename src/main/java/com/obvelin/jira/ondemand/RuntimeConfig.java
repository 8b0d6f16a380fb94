package com.obvelin.jira.ondemand;

public class RuntimeConfig {
	public static boolean isProd = true;
	/**
	 * This is fixed when the class is initialized, so changing isProd later has no effect on it.
	 * The system property mongo.uri, when set, replaces it (e.g. -Dmongo.uri=mongodb://localhost:27017/).
	 */
	public static final String MONGO_HOST = System.getProperty("mongo.uri", isProd ? "mongodb://203.0.113.10:27017/" : "mongodb://localhost:27017/");
}
