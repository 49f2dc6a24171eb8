package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountUtil {
	private static Logger logger = Logger.getLogger(AccountUtil.class.getName());
	private static final AccountUtil INSTANCE = new AccountUtil();

	public static AccountUtil getInstance() {
		return INSTANCE;
	}

	/* ---------------- account lookups and writes of the request-parameter account API ---------------- */


	/* ---------------- account sets and status used by the request filter ---------------- */
	public static final Long DEFAULT_PORTAL = 1L;
	public static final Long ACTIVE_STATUS = 1L;
	private static final String[] SCOPED_VIEW_ROLES = {"ViewScopedReq", "ViewQueueReq", "ViewAssociatedAccountData", "ViewAssociatedSiteData"};

	/** The portal of the current request, else the default portal. */
	public Long getCurrentPortal() {
		Long helpdesk = MDHThreadLocal.getHelpdesk();
		return helpdesk != null ? helpdesk : DEFAULT_PORTAL;
	}

	/** Active (or, with false, not active) in the portal of the PortalAccounts row. */
	public Criteria getAccountActiveCriteria(boolean active) {
		return new Criteria(Column.getColumn("PortalAccounts", "STATUSID"), ACTIVE_STATUS, active ? 0 : 1);
	}

	public void appendAccountActiveCriteriaInSQL(boolean showActive, SelectQuery query) {
		Criteria active = getAccountActiveCriteria(showActive);
		query.setCriteria(query.getCriteria() == null ? active : query.getCriteria().and(active));
	}

	/** Accounts (not subaccounts) of the current portal or of all portals, id to name; inactive ones only while BypassAccInactive is set. */
	public Map<Long, String> getAllAccounts(boolean acrossPortals) throws DataAccessException {
		SelectQuery query = new SelectQuery(Table.getTable("AccountDefinition"));
		query.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, 2));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
		Criteria crit = acrossPortals ? null : new Criteria(Column.getColumn("PortalAccounts", "HELPDESKID"), getCurrentPortal(), 0);
		if (MDHThreadLocal.getAdditionalInfo("BypassAccInactive") == null) {
			crit = crit == null ? getAccountActiveCriteria(true) : crit.and(getAccountActiveCriteria(true));
		}
		query.setCriteria(crit);
		Map<Long, String> accounts = new LinkedHashMap<>();
		Iterator rows = DataAccess.get(query).getRows("AccountDefinition");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			accounts.put(row.getLong("ORG_ID"), (String) row.get("ORG_NAME"));
		}
		return accounts;
	}

	public Map<Long, String> getAllAccounts_ReadOnly(Long userId) throws DataAccessException {
		return getAllAccounts_ReadOnly(userId, false);
	}

	/** The accounts the user may reach: a requester their own, a technician with a scoped view role (not SDAdmin) the linked ones, others all. */
	public Map<Long, String> getAllAccounts_ReadOnly(Long userId, boolean acrossPortals) throws DataAccessException {
		Map<Long, String> accounts = getAllAccounts(acrossPortals);
		if (userId == null) {
			return new LinkedHashMap<>();
		}
		ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
		if ("Requester".equals(sdu.getUserType(userId))) {
			accounts.keySet().retainAll(java.util.Collections.singleton(getRequesterAccount(userId)));
		} else if (!sdu.isUserContainsRole("SDAdmin", userId)) {
			for (String role : SCOPED_VIEW_ROLES) {
				if (sdu.isUserContainsRole(role, userId)) {
					Set<Long> linked = new HashSet<>();
					Iterator rows = DataAccess.get("TechnicianAccounts", new Criteria(Column.getColumn("TechnicianAccounts", "USERID"), userId, 0)).getRows("TechnicianAccounts");
					while (rows.hasNext()) {
						linked.add(((Row) rows.next()).getLong("ACCOUNTID"));
					}
					accounts.keySet().retainAll(linked);
					break;
				}
			}
		}
		return accounts;
	}

	public Set getUserAccounts_ReadOnly(Long userId) throws DataAccessException {
		return getUserAccounts_ReadOnly(userId, false);
	}

	public Set getUserAccounts_ReadOnly(Long userId, boolean acrossPortals) throws DataAccessException {
		return new HashSet<>(getAllAccounts_ReadOnly(userId, acrossPortals).keySet());
	}

	public Long getRequesterAccount(Long userId) throws DataAccessException {
		return (Long) ServiceDeskUtil.getInstance().getUser(userId).getFirstValue("SDUser", "ACCOUNTID");
	}

	public Long getRequesterSubAccount(Long userId) throws DataAccessException {
		return (Long) ServiceDeskUtil.getInstance().getUser(userId).getFirstValue("SDUser", "SUBACCOUNTID");
	}

	/** Accounts whose status in the current portal is not active. */
	public List<Long> getInActiveAccountList() throws DataAccessException {
		List<Long> inactive = new ArrayList<>();
		Iterator rows = DataAccess.get("PortalAccounts", new Criteria(Column.getColumn("PortalAccounts", "HELPDESKID"), getCurrentPortal(), 0)
				.and(getAccountActiveCriteria(false))).getRows("PortalAccounts");
		while (rows.hasNext()) {
			inactive.add(((Row) rows.next()).getLong("ACCOUNTID"));
		}
		return inactive;
	}

	public boolean isInactiveAccount(Long accountId) throws DataAccessException {
		return accountId != null && getInActiveAccountList().contains(accountId);
	}



	/* ---------------- members used by the v3 API ---------------- */
	public static final Long ALL_TOPIC_GROUPS = -1L;

	/** An account (not a subaccount) of any portal whose lower-cased name is lowerCaseName. */
	public Long getAccountIdAcrossPortalInLowerCase(String lowerCaseName) throws DataAccessException {
		SelectQuery query = new SelectQuery(Table.getTable("AccountDefinition"));
		query.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, 2));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		Iterator rows = DataAccess.get(query).getRows("AccountDefinition");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			if (((String) row.get("ORG_NAME")).toLowerCase().equals(lowerCaseName)) {
				return row.getLong("ORG_ID");
			}
		}
		return null;
	}

	public String getSubAccountName(Long subAccountId) throws DataAccessException {
		return (String) DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), subAccountId, 0)).getFirstValue("AccountDefinition", "ORG_NAME");
	}

	/** The desk's own organisation (global config Organization/MSPOrgID). */
	public Long getMSPOrganization() throws DataAccessException {
		return Long.valueOf((String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Organization", "MSPOrgID"));
	}

	/** The account fields shown to requesters (global config RequesterFeatures/AccountFields, comma-separated). */
	public List<String> getConfiguredAccFieldsForAPI() throws DataAccessException {
		String fields = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequesterFeatures", "AccountFields");
		return fields == null ? new ArrayList<>() : java.util.Arrays.asList(fields.split("\\s*,\\s*"));
	}

	/** Removes what does not go with the account's own rows: its CI, its recent items and, if asked, its subaccounts. */
	public void deleteAccountDependencies(Long accountId, boolean withSubAccounts) throws DataAccessException {
		List<Object> ciIds = new ArrayList<>();
		Iterator rows = DataAccess.get("EntityInstanceAssociation", new Criteria(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"), accountId, 0)
				.and(new Criteria(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"), 1L, 0))).getRows("EntityInstanceAssociation");
		rows.forEachRemaining(r -> ciIds.add(((Row) r).get("INSTANCEMAPPINGID")));
		DataAccess.delete(new Criteria(Column.getColumn("CI", "CIID"), ciIds, 8));
		DataAccess.delete(new Criteria(Column.getColumn("RecentItems", "MODULE"), "Account", 0).and(new Criteria(Column.getColumn("RecentItems", "ENTITYID"), accountId, 0)));
		if (withSubAccounts) {
			List<Object> subIds = new ArrayList<>();
			DataAccess.get("SubAccountMapping", new Criteria(Column.getColumn("SubAccountMapping", "ACCOUNTID"), accountId, 0)).getRows("SubAccountMapping")
					.forEachRemaining(r -> subIds.add(((Row) r).get("SUBACCOUNTID")));
			DataAccess.delete(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), subIds, 8));
		}
	}

	/** Makes the accounts active in the portal, with its topic group mapping there; accounts already in it stay as they are. */
	public void copyAccToPortals(String[] accountIds, Long portalId) throws DataAccessException {
		for (String id : accountIds) {
			Long accountId = Long.valueOf(id);
			if (DataAccess.get("PortalAccounts", new Criteria(Column.getColumn("PortalAccounts", "ACCOUNTID"), accountId, 0)
					.and(new Criteria(Column.getColumn("PortalAccounts", "HELPDESKID"), portalId, 0))).isEmpty()) {
				Row row = new Row("PortalAccounts");
				row.set("ACCOUNTID", accountId);
				row.set("HELPDESKID", portalId);
				row.set("STATUSID", ACTIVE_STATUS);
				DataObject dobj = getTopicGroupsAccountMappingDO(accountId, portalId);
				dobj.addRow(row);
				DataAccess.update(dobj);
			}
		}
	}

	public DataObject getTopicGroupsAccountMappingDO(Long accountId) throws DataAccessException {
		return getTopicGroupsAccountMappingDO(accountId, getCurrentPortal());
	}

	/** A new mapping of the account to all topic groups of the portal, unless it has mappings there. */
	private DataObject getTopicGroupsAccountMappingDO(Long accountId, Long portalId) throws DataAccessException {
		DataObject dobj = new DataObject();
		if (DataAccess.get("TopicGroupAccountMapping", new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"), accountId, 0)
				.and(new Criteria(Column.getColumn("TopicGroupAccountMapping", "HELPDESKID"), portalId, 0))).isEmpty()) {
			Row row = new Row("TopicGroupAccountMapping");
			row.set("ACCOUNTID", accountId);
			row.set("TOPICGROUPID", ALL_TOPIC_GROUPS);
			row.set("HELPDESKID", portalId);
			dobj.addRow(row);
		}
		return dobj;
	}


}
