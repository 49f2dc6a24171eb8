package com.calvodex.servicedesk.workorder.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;

public class MSPWorkOrderValidationUtil {
	private static final MSPWorkOrderValidationUtil INSTANCE = new MSPWorkOrderValidationUtil();

	public static MSPWorkOrderValidationUtil getInstance() {
		return INSTANCE;
	}

	/** A requester's call made by the mail intake, which marks it with the transient isRequestFromMail. */
	public boolean isMSPRequesterFromMail(Long userId, APIRequest apiRequest) throws DataAccessException {
		return ServiceDeskUtil.getInstance().isRequester(userId) && Boolean.TRUE.equals(apiRequest.getTransientValue("isRequestFromMail"));
	}
}
