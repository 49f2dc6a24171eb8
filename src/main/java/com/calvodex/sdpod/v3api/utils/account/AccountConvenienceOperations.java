package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONObject;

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

	/** Copies the input's accountIds to its portalId. */
	public APIResult execute(APIRequest apiRequest) throws Exception {
		JSONObject input = apiRequest.inputData.getInputJSON();
		AccountUtil.getInstance().copyAccToPortals(input.getJSONArray("accountIds").toList().stream().map(String::valueOf).toArray(String[]::new), input.getLong("portalId"));
		EntityMessages em = new EntityMessages();
		em.addLocalizedSuccessMessage("sdp.msp.accountAssociation.success");
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("account");
		er.addMessages(em);
		return new APIResult(er);
	}
}
