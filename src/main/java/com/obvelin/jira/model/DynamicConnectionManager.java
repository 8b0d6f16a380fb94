/*
 * Tracks a limited pool of per-user connections: a counter of free slots and a map from login name
 * to last access time in milliseconds. Adding a new user takes a slot, adding a known user
 * refreshes its time, and releaseInactiveConnections gives back the slots of users idle past the
 * timeout. setAvailableUserConns must give a positive count before any add succeeds, and
 * clearDynamicConnections drops both the users and the count.
 */
package com.obvelin.jira.model;

import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.util.JiraUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DynamicConnectionManager {
	private int availableDynamicConns = 0;

	private Map<String, Long> connections = new HashMap<String, Long>();

	/**
	 * Compared against currentTimeMillis differences, so 1200000 ms is 20 minutes of idleness.
	 */
	private static final int CONNECTION_TIME_OUT = 1200000;

	private int getAvailableUserConns() {
		return availableDynamicConns;
	}

	public void updateDynamicConnection() {
		String loginName = JiraUtil.getCurrentUserId();
		addDynamicConnection(loginName);
	}

	/**
	 * Set available user connections.
	 * 
	 * @param availableUserConns
	 */
	public void setAvailableUserConns(int availableUserConns) {
		availableDynamicConns = availableUserConns;
	}

	private Map<String, Long> getConnections() {
		return connections;
	}

	/**
	 * Returns the users currently holding a connection.
	 * 
	 * @return connection users
	 */
	public Collection<IUserBean> getConnectionUsers() {
		java.util.ArrayList<IUserBean> users = new java.util.ArrayList<IUserBean>();
		for (String userId : getConnections().keySet()) {
			IUserBean user = JiraUtil.getUser(userId);
			if (user != null) {
				users.add(user);
			}
		}
		return users;
	}

	public boolean addDynamicConnection(String userName) {
		if (userName == null || userName.length() == 0) {
			return false;
		}
		// With no free slot, even a user already in the map gets false and keeps its old access
		// time.
		if (availableDynamicConns == 0) {
			return false;
		}

		if (!connections.containsKey(userName)) {

			connections.put(userName, System.currentTimeMillis());
			--availableDynamicConns;
		}

		// update the access time associated with user
		// refresh the access time
		else {
			connections.put(userName, System.currentTimeMillis());
		}

		return true;
	}

	public void releaseInactiveConnections() {

		for (Iterator<String> it = connections.keySet().iterator(); it != null
				&& it.hasNext();) {
			String user = it.next();

			if (System.currentTimeMillis() - connections.get(user) > CONNECTION_TIME_OUT) {
				// Removing through the iterator avoids a ConcurrentModificationException while
				// walking the key set.
				it.remove();
				availableDynamicConns++;
			}
		}
	}

	public void clearDynamicConnections() {
		availableDynamicConns = 0;
		connections.clear();
	}

}
