/*
 * Keeps two per-thread values: the current help desk id and a string-keyed map of flags. They stay
 * on a pooled thread until clear() removes both, so the next request on that thread sees them
 * unless clear() runs.
 */
package com.calvodex.mdh;

import java.util.*;

/** The current portal (help desk) of the thread's request and additional flags for its steps. */
public class MDHThreadLocal {
	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();
	/**
	 * withInitial makes a fresh empty HashMap on the thread's first get, and again after clear(),
	 * so the flag methods never meet a null map.
	 */
	private static final ThreadLocal<Map<String, Object>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

	public static Long getHelpdesk() {
		return HELPDESK.get();
	}

	public static void setHelpdesk(Long helpdeskId) {
		HELPDESK.set(helpdeskId);
	}

	public static void setAdditionalInfo(String key, Object value) {
		ADDITIONAL_INFO.get().put(key, value);
	}

	public static Object getAdditionalInfo(String key) {
		return ADDITIONAL_INFO.get().get(key);
	}

	public static void removeAdditionalInfo(String key) {
		ADDITIONAL_INFO.get().remove(key);
	}

	public static void clear() {
		HELPDESK.remove();
		ADDITIONAL_INFO.remove();
	}
}
