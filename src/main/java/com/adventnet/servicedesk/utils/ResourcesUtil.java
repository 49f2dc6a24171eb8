package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccess;

import javax.transaction.UserTransaction;

public class ResourcesUtil {
	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	public static ResourcesUtil getInstance() {
		return INSTANCE;
	}

	/** The thread's transaction: begin, commit and rollback run on one connection. */
	public UserTransaction getUserTransaction() {
		return DataAccess.getUserTransaction();
	}
}
