package com.calvodex.sdpod.v3api.utils.account;

import com.calvodex.sdpod.v3api.*;

/** The account's convenience operations (POST /api/v3/accounts/_{name}). */
public enum AccountConvenienceOperations {
	COPY_TO_PORTAL("copy_to_portal");

	private final String operationName;

	AccountConvenienceOperations(String operationName) {
		this.operationName = operationName;
	}

	public static AccountConvenienceOperations getOperation(APIRequest apiRequest) {
		for (AccountConvenienceOperations op : values()) {
			if (op.operationName.equals(apiRequest.convenienceOperationName)) {
				return op;
			}
		}
		return null;
	}

	/** Runs an operation the handler does not run itself; COPY_TO_PORTAL, the only one, runs in the account handler. */
	public APIResult execute(APIRequest apiRequest) throws Exception {
		throw new SDPAPIException(4004);
	}
}
