/*
 * Key-value contract: text per key, key listing, removal, existence checks, and maps stored under
 * a key as XML.
 */
package com.obvelin.jira.api;

import java.util.Collection;
import java.util.Map;

public interface IPropertyBean {
	String getText(String key);

	void setText(String key, String value);

	Collection<String> getKeys();

	void remove(String key);

	boolean exists(String key);

	void setMapAsXml(String key, Map xml);

	Map getMapFromXml(String key);
}
