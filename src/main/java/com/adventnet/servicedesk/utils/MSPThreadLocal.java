package com.adventnet.servicedesk.utils;

import java.util.Map;

/** The account context of the current request, filled by ThreadLocalFilter. */
public class MSPThreadLocal {
	private static final ThreadLocal<Map> MAP = new ThreadLocal<>();

	public static Map get() {
		return MAP.get();
	}

	public static void set(Map map) {
		MAP.set(map);
	}

	public static void remove() {
		MAP.remove();
	}
}
