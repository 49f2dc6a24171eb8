package com.adventnet.servicedesk.util;

import java.util.*;

/** LRU caches by name; an entry goes when one of the tables it was built from is written. */
public class CacheUtil {
	private static final int MAX_ENTRIES = 1000;
	private static final Map<String, LinkedHashMap<Object, Object[]>> CACHES = new HashMap<>();

	public static synchronized Object getFromLRUCache(String cacheName, Object key) {
		Map<Object, Object[]> cache = CACHES.get(cacheName);
		Object[] entry = cache == null ? null : cache.get(key);
		return entry == null ? null : entry[0];
	}

	public static synchronized void addToLRUCache(String cacheName, Object key, Object value, Collection<String> tables) {
		Set<String> upper = new HashSet<>();
		tables.forEach(t -> upper.add(t.toUpperCase()));
		CACHES.computeIfAbsent(cacheName, n -> new LinkedHashMap<>(16, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<Object, Object[]> eldest) {
				return size() > MAX_ENTRIES;
			}
		}).put(key, new Object[]{value, upper});
	}

	/** Called by the data access on every write. */
	public static synchronized void tablesWritten(Collection<String> tables) {
		Set<String> written = new HashSet<>();
		tables.forEach(t -> written.add(t.toUpperCase()));
		for (Map<Object, Object[]> cache : CACHES.values()) {
			cache.values().removeIf(entry -> ((Set<?>) entry[1]).stream().anyMatch(written::contains));
		}
	}
}
