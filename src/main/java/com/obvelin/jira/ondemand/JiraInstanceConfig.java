/*
 * Models one registered server installation as read from and written to JSON. The constructor
 * reads seven keys and toJSON writes the same seven back, while primaryKeyToJson gives a JSON
 * object holding only clientKey. Equality and hashing use baseUrl, clientKey and serverVersion, so
 * records that differ only in description, public key, plugins version or shared secret count as
 * equal.
 */
package com.obvelin.jira.ondemand;

import net.sf.json.JSONObject;

public class JiraInstanceConfig {


	String baseUrl;

	String publicKey;

	String description;

	String pluginsVersion;

	String clientKey;

	String serverVersion;
	
	/**
	 * Hashes with the usual 31 multiplier over the same three fields that equals compares,
	 * counting null as 0, so equal objects hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((baseUrl == null) ? 0 : baseUrl.hashCode());
		result = prime * result
				+ ((clientKey == null) ? 0 : clientKey.hashCode());
		result = prime * result
				+ ((serverVersion == null) ? 0 : serverVersion.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		JiraInstanceConfig other = (JiraInstanceConfig) obj;
		// Each field is compared null-safely: two nulls match, but one null and one value do not.
		if (baseUrl == null) {
			if (other.baseUrl != null)
				return false;
		} else if (!baseUrl.equals(other.baseUrl))
			return false;
		if (clientKey == null) {
			if (other.clientKey != null)
				return false;
		} else if (!clientKey.equals(other.clientKey))
			return false;
		if (serverVersion == null) {
			if (other.serverVersion != null)
				return false;
		} else if (!serverVersion.equals(other.serverVersion))
			return false;
		return true;
	}

	String sharedSecret;

	/**
	 * optString gives "" for a missing key, so a record built from partial JSON holds empty
	 * strings, not nulls, in those fields.
	 */
	public JiraInstanceConfig(JSONObject json) {
		baseUrl = json.optString("baseUrl");
		publicKey = json.optString("publicKey");
		description = json.optString("description");
		pluginsVersion = json.optString("pluginsVersion");
		clientKey = json.optString(CLIENT_KEY);
		serverVersion = json.optString("serverVersion");
		sharedSecret = json.optString("sharedSecret");
	}

	/**
	 * Uses the same key names the constructor reads, so a record loaded from JSON is written back
	 * under the same keys, shared secret included.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("baseUrl", baseUrl);
			json.put("publicKey", publicKey);
			json.put("description", description);
			json.put("pluginsVersion", pluginsVersion);
			json.put(CLIENT_KEY, clientKey);
			json.put("serverVersion", serverVersion);
			json.put("sharedSecret", sharedSecret);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return json;
	}

	/**
	 * Shared by the constructor, toJSON and primaryKeyToJson so that the stored key and the lookup
	 * key use the same name.
	 */
	public static final String CLIENT_KEY= "clientKey";
	/**
	 * generate the primary key json, only client key is unique
	 * @return
	 */
	public JSONObject primaryKeyToJson(){
		JSONObject json = new JSONObject();
		try {
			json.put(CLIENT_KEY, clientKey);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return json;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPluginsVersion() {
		return pluginsVersion;
	}

	public void setPluginsVersion(String pluginsVersion) {
		this.pluginsVersion = pluginsVersion;
	}

	public String getClientKey() {
		return clientKey;
	}

	public void setClientKey(String clientKey) {
		this.clientKey = clientKey;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	/**
	 * Protected, so only this package and subclasses can read the secret, though toJSON still
	 * writes it out.
	 */
	protected String getSharedSecret() {
		return sharedSecret;
	}

	protected void setSharedSecret(String sharedSecret) {
		this.sharedSecret = sharedSecret;
	}

}
