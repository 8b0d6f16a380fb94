/*
 * Keeps one issue cache per server id, each holding up to 6000 issues that expire 3 minutes after
 * their last access. The managers themselves sit in a static LoadingCache of at most 300 servers
 * with no time-based expiry, so they leave it only through size eviction. Reads use getIfPresent,
 * so a miss returns null and nothing is loaded automatically.
 */
package com.obvelin.jira.ondemand.rest;

import com.atlassian.jira.rest.client.api.domain.Issue;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

public class IssueCacheManager {

	private static final int TIMEOUT_MINUTES = 3;
	private static final int MAX_SERVER_COUNT = 300;
	private static final int MAX_ISSUES_COUNT_IN_SERVER = 6000;

	private static LoadingCache<String, IssueCacheManager> instances = null;

	private String serverId;
	private Cache<String, Issue> issuesCache;

	public IssueCacheManager(String id) {
		serverId = id;
		issuesCache = CacheBuilder.newBuilder()
				.maximumSize(MAX_ISSUES_COUNT_IN_SERVER).recordStats()
				.expireAfterAccess(TIMEOUT_MINUTES, TimeUnit.MINUTES).build();
	}

	/**
	 * Synchronized so the lazy creation of the static cache happens once; any failure while
	 * getting an entry returns null.
	 */
	public synchronized static IssueCacheManager getInstance(String serverId) {

		if (instances == null) {
			instances = CacheBuilder.newBuilder()
					.maximumSize(MAX_SERVER_COUNT).recordStats()
					.build(new CacheLoader<String, IssueCacheManager>() {
						public IssueCacheManager load(String id)
								throws Exception {
							return new IssueCacheManager(id);
						}
					});
		}
		try {
			return instances.get(serverId);
		} catch (Exception e) {

		}

		return null;
	}

	public void putCachedObject(String key, Issue obj) {
		// Stores only when the key is absent, so an existing issue is not replaced by a newer one;
		// call removeCachedObject first to refresh an entry.
		if (issuesCache.getIfPresent(key) == null) {
			issuesCache.put(key, obj);
		}

	}

	public Issue getCachedObject(String key) {

		return issuesCache.getIfPresent(key);
	}

	public void removeCachedObject(String key) {
		issuesCache.invalidate(key);
	}

	void debugStat() {
		CacheStats cstats = issuesCache.stats();
		cstats.hitRate();
		cstats.missRate();
		cstats.loadExceptionRate();
		cstats.averageLoadPenalty();
	}
}
