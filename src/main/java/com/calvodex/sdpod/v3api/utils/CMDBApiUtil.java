package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.*;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.calvodex.sdpod.v3api.ListInfo;

import java.util.*;

public class CMDBApiUtil {
	private static final CMDBApiUtil INSTANCE = new CMDBApiUtil();
	/** EntityInstanceAssociation.ENTITY_ID of the entities that have a CI. */
	private static final Map<String, Long> ENTITY_IDS = Map.of("account", MSPCMDBUtil.ACCOUNT_ENTITY_ID);

	public static CMDBApiUtil getInstance() {
		return INSTANCE;
	}

	/** Left-joins the entity's CI link (EntityInstanceAssociation) on table.column. */
	public void addEntityInstanceAssociationJoinToBaseQuery(SelectQuery query, String entityName, String table, String column) {
		query.addJoin(new Join(table, "EntityInstanceAssociation", new String[]{column}, new String[]{"INSTANCE_ID"}, Join.LEFT_JOIN));
		Column entityCol = Column.getColumn("EntityInstanceAssociation", "ENTITY_ID");
		Criteria ofEntity = new Criteria(entityCol, ENTITY_IDS.get(entityName), Criteria.EQUAL).or(new Criteria(entityCol, null, Criteria.EQUAL));
		query.setCriteria(query.getCriteria() == null ? ofEntity : query.getCriteria().and(ofEntity));
	}

	/** True when the list asks for the CI link or a field of the linked CI. */
	public boolean isLinkedEntityInInput(ListInfo input) {
		List<String> fields = input == null ? null : input.getRequiredFields();
		return fields != null && fields.stream().anyMatch(f -> f.equals("ciid") || f.startsWith("ci_"));
	}
}
