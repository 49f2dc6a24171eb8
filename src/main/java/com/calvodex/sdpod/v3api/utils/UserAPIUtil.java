/*
 * Counts requester users of the desk's own organisation whose account is linked to the current
 * portal, and answers whether there is at least one.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.*;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.*;

public class UserAPIUtil {
	private static final UserAPIUtil INSTANCE = new UserAPIUtil();

	public static UserAPIUtil getInstance() {
		return INSTANCE;
	}

	/** True when the desk's own organisation is in the current portal and has requesters (contacts). */
	public boolean isOrgContactExistInThreadLocalPortal() throws DataAccessException {
		AccountUtil au = AccountUtil.getInstance();
		SelectQuery query = new SelectQuery(Table.getTable("SDUser"));
		// The inner join drops users whose account has no PortalAccounts row. With the HELPDESKID
		// criterion, an organisation linked only to other portals counts as none.
		query.addJoin(new Join("SDUser", "PortalAccounts", new String[]{"ACCOUNTID"}, new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("SDUser", "ACCOUNTID"), au.getMSPOrganization(), Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("SDUser", "USERTYPE"), "Requester", Criteria.EQUAL))
				.and(new Criteria(Column.getColumn("PortalAccounts", "HELPDESKID"), au.getCurrentPortal(), Criteria.EQUAL)));
		// getCount returns zero when nothing matches, which gives false.
		return DataAccess.getCount(query) > 0;
	}
}
