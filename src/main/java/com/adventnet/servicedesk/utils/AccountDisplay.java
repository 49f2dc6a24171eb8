package com.adventnet.servicedesk.utils;

/** An account that a request names. */
public class AccountDisplay {
	private final Long accountId;

	public AccountDisplay(Long accountId) {
		this.accountId = accountId;
	}

	public Long getAccountId() {
		return accountId;
	}
}
