/*
 * Tells whether a user is a requester whose account is the desk's own organisation, by joining
 * ServiceDeskUtil's user-type check with AccountUtil's requester-account lookup.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class MSPDeskUtil {
	private static final MSPDeskUtil INSTANCE = new MSPDeskUtil();

	public static MSPDeskUtil getInstance() {
		return INSTANCE;
	}

	/** A requester of the desk's own organisation. */
	public boolean isMSPRequester(Long userId) throws DataAccessException {
		// isRequester runs first, so a non-requester's account is never read; equals is called on
		// the constant id, so a requester whose ACCOUNTID is null gives false.
		return ServiceDeskUtil.getInstance().isRequester(userId)
				&& AccountUtil.getInstance().getMSPOrganization().equals(AccountUtil.getInstance().getRequesterAccount(userId));
	}
}
