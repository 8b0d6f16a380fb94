/*
 * Keeps one object per server id holding that server's issue types, priorities, statuses,
 * resolutions and string properties. The objects live in a static Guava LoadingCache that creates
 * an entry on first request, holds at most 1200 servers and drops an entry 12 minutes after its
 * last access. The accessors never load anything themselves: callers fill the fields through the
 * setters and read null as not yet cached. The fields are plain and unsynchronized, so concurrent
 * callers share whatever reference was stored last.
 */
package com.obvelin.jira.ondemand.rest;

import com.atlassian.jira.rest.client.api.domain.IssueType;
import com.atlassian.jira.rest.client.api.domain.Priority;
import com.atlassian.jira.rest.client.api.domain.Resolution;
import com.atlassian.jira.rest.client.api.domain.Status;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class InstanceCacheManager {

	/**
	 * Expiry counts from the last read or write of a server's entry, so calling getInstance at
	 * least every 12 minutes keeps that server's data alive.
	 */
	private static final int TIMEOUT_MINUTES = 12;
	/**
	 * Past 1200 servers the cache evicts entries, and the metadata held by an evicted entry is
	 * lost.
	 */
	private static final int MAX_SERVER_COUNT = 1200;
	private static LoadingCache<String, InstanceCacheManager> instances = null;

	private String serverId;
	private List<IssueType> cachedIssueTypes;
	private Collection<Priority> cachedPriorities;
	private List<Status> cachedStatuses;
	private Map<String, String> cachedProperties;
	private List<Resolution> cachedResolutions;

	public InstanceCacheManager(String id) {
		serverId = id;
	}

	public synchronized static InstanceCacheManager getInstance(String serverId) {

		// The check and the build run inside the class-level lock of this synchronized method, so
		// only one cache is ever created.
		if (instances == null) {
			instances = CacheBuilder.newBuilder()
					.maximumSize(MAX_SERVER_COUNT).recordStats()
					.expireAfterAccess(TIMEOUT_MINUTES, TimeUnit.MINUTES)
					.build(new CacheLoader<String, InstanceCacheManager>() {
						public InstanceCacheManager load(String id)
								throws Exception {
							return new InstanceCacheManager(id);
						}
					});
		}
		try {
			// On a miss the loader builds a new empty manager; any exception from the cache is
			// swallowed and the method returns null, so callers must handle null.
			return instances.get(serverId);
		} catch (Exception e) {

		}

		return null;
	}

	/**
	 * @return the cachedIssueTypes
	 */
	protected List<IssueType> getCachedIssueTypes() {
		// The issue-type and priority accessors are protected, so only this package and subclasses
		// can use them, while the other accessors are public.
		return cachedIssueTypes;
	}

	/**
	 * @param cachedIssueTypes
	 *            the cachedIssueTypes to set
	 */
	protected void setCachedIssueTypes(List<IssueType> cachedIssueTypes) {
		// Stores the given reference directly, so later changes to the caller's list show through
		// this cache.
		this.cachedIssueTypes = cachedIssueTypes;
	}

	/**
	 * @return the cachedPriorities
	 */
	protected Collection<Priority> getCachedPriorities() {
		return cachedPriorities;
	}

	/**
	 * @param cachedPriorities
	 *            the cachedPriorities to set
	 */
	protected void setCachedPriorities(Collection<Priority> cachedPriorities) {
		this.cachedPriorities = cachedPriorities;
	}

	/**
	 * @return the cachedStatuses
	 */
	public List<Status> getCachedStatuses() {
		return cachedStatuses;
	}

	/**
	 * @param cachedStatuses
	 *            the cachedStatuses to set
	 */
	public void setCachedStatuses(List<Status> cachedStatuses) {
		this.cachedStatuses = cachedStatuses;
	}

	/**
	 * @return the cachedProperties
	 */
	public Map<String, String> getCachedProperties() {
		return cachedProperties;
	}

	/**
	 * @param cachedProperties
	 *            the cachedProperties to set
	 */
	public void setCachedProperties(Map<String, String> cachedProperties) {
		this.cachedProperties = cachedProperties;
	}

	/**
	 * @return the cachedResolutions
	 */
	public List<Resolution> getCachedResolutions() {
		return cachedResolutions;
	}

	/**
	 * @param cachedResolutions
	 *            the cachedResolutions to set
	 */
	public void setCachedResolutions(List<Resolution> cachedResolutions) {
		this.cachedResolutions = cachedResolutions;
	}

}
