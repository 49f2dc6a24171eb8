package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;

public class MSPCMDBUtil {
	/** ENTITY_ID of accounts in EntityInstanceAssociation. */
	public static final Long ACCOUNT_ENTITY_ID = 1L;
	private static final MSPCMDBUtil INSTANCE = new MSPCMDBUtil();

	public static MSPCMDBUtil getInstance() {
		return INSTANCE;
	}

	/** The id of the account's CI, or null when it has none. */
	public Long getCIIDForAccount(Long accountId) throws DataAccessException {
		return (Long) DataAccess.get("EntityInstanceAssociation", new Criteria(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"), accountId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"), ACCOUNT_ENTITY_ID, Criteria.EQUAL)))
				.getFirstValue("EntityInstanceAssociation", "INSTANCEMAPPINGID");
	}
}
