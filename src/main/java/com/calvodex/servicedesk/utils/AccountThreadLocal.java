package com.calvodex.servicedesk.utils;

/** The account a request's own code pins for the thread; null otherwise. */
public class AccountThreadLocal {
	private static final ThreadLocal<Long> ACCOUNT = new ThreadLocal<>();

	public static Long getAccountId() {
		return ACCOUNT.get();
	}
}
