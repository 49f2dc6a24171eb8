/*
 * Writes one UserAuditHistory row per call, stored at once through DataAccess.add in its own
 * DataObject and not in any caller's DataObject.
 */
package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.persistence.*;
import com.calvodex.sdpod.v3api.*;

public class AccountConvenienceOpUtil {
	private static final AccountConvenienceOpUtil INSTANCE = new AccountConvenienceOpUtil();

	public static AccountConvenienceOpUtil getInstance() {
		return INSTANCE;
	}

	/** The audit row of a convenience operation: who, which operation (add when it ran as one), its input and its response. */
	public void handleUserAuditHistoryForAccountOperations(APIRequest apiRequest, APIResult apiResult) throws DataAccessException {
		Row row = new Row("UserAuditHistory");
		row.set("USERID", apiRequest.userId);
		// A convenience operation named copy_to_portal is stored as account_copy_to_portal.
		// Otherwise the operation enum name is lower-cased, so ADD becomes account_add.
		row.set("OPERATION", "account_" + (apiRequest.convenienceOperationName != null ? apiRequest.convenienceOperationName : apiRequest.operation.name().toLowerCase()));
		// With no result or no er, nothing is appended. Otherwise " -> " and the response_status
		// JSON follow the input JSON.
		String result = apiResult == null || apiResult.er == null ? "" : " -> " + apiResult.er.getResponseJSON().getJSONObject("response_status");
		String desc = apiRequest.inputData.getInputJSON() + result;
		// Keeps the first 2000 characters, so a 2500-character description is cut to 2000.
		row.set("DESCRIPTION", desc.length() > 2000 ? desc.substring(0, 2000) : desc);
		row.set("AUDITTIME", System.currentTimeMillis());
		DataObject dobj = new DataObject();
		dobj.addRow(row);
		DataAccess.add(dobj);
	}
}
