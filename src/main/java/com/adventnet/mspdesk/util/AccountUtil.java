package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.*;

import java.util.*;
import java.util.logging.*;

import javax.servlet.http.HttpServletRequest;

public class AccountUtil {
	private static Logger logger = Logger.getLogger(AccountUtil.class.getName());
	private static final AccountUtil INSTANCE = new AccountUtil();

	public static AccountUtil getInstance() {
		return INSTANCE;
	}

	/* ---------------- account lookups and writes of the request-parameter account API ---------------- */
	public AccountDefForm getAccountDefForm() {
		return new AccountDefForm();
	}

	/** The account of that name, with MDH among the current portal's accounts; null when there is none. */
	public Long getMSPAccountId(String accountName) throws DataAccessException {
		SelectQuery query = new SelectQuery(Table.getTable("AccountDefinition"));
		query.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
		Criteria crit = new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), accountName, Criteria.EQUAL);
		if (MDHSettings.getInstance().isMDHSetup()) {
			crit = crit.and(new Criteria(Column.getColumn("PortalAccounts", "HELPDESKID"), getCurrentPortal(), Criteria.EQUAL));
		}
		query.setCriteria(crit);
		return (Long) DataAccess.get(query).getFirstValue("AccountDefinition", "ORG_ID");
	}

	/** SDAdmin may change any account, a user with ModifyAccounts the accounts they reach. */
	public boolean isUserPermittedForAccount(Long accountId, String module) throws DataAccessException {
		ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
		Long userId = sdu.getUserId();
		return sdu.isUserContainsRole("SDAdmin", userId) || (sdu.isUserContainsRole("ModifyAccounts", userId) && getUserAccounts_ReadOnly(userId).contains(accountId));
	}

	public Long getAccountCITypeID() throws DataAccessException {
		return (Long) DataAccess.get("CIType", new Criteria(Column.getColumn("CIType", "TYPENAME"), "Account", Criteria.EQUAL)).getFirstValue("CIType", "CITYPEID");
	}

	/** Adds the account (organisation, definition and its active row in the portal, the current one when portalId is null). */
	public DataObject addAccountInfo(AccountDefForm form, Long portalId) throws DataAccessException {
		DataObject dobj = new DataObject();
		Row org = new Row("SDOrganization");
		org.set("NAME", form.getAccountName());
		dobj.addRow(org);
		Row def = new Row("AccountDefinition");
		def.set("CREATEDTIME", System.currentTimeMillis());
		dobj.addRow(def);
		setAccountFields(def, form);
		Row portal = new Row("PortalAccounts");
		portal.set("HELPDESKID", portalId != null ? portalId : getCurrentPortal());
		portal.set("STATUSID", ACTIVE_STATUS);
		dobj.addRow(portal);
		DataAccess.fillGeneratedValues(dobj);
		portal.set("ACCOUNTID", org.get("ORG_ID"));
		return DataAccess.add(dobj);
	}

	private void setAccountFields(Row def, AccountDefForm form) {
		form.getColumnValues().forEach(def::set);
		def.set("LASTUPDATEDTIME", System.currentTimeMillis());
	}

	public void setCIDetails(HttpServletRequest request, AccountDefForm form, Long ciId, String ciTypeId) {
		form.setCiId(ciId);
		form.setCiTypeId(Long.valueOf(ciTypeId));
		form.setCiName(form.getAccountName());
	}

	/** Adds the account's CI, linked through EntityInstanceAssociation, or renames the CI it has. */
	public void saveChangesToDB(AccountDefForm form, Long accountId, boolean isBulkOperation, DataObject dobj) throws DataAccessException {
		if (form.getCiId() != null) {
			if (form.getCiName() != null) {
				DataObject ci = DataAccess.get("CI", new Criteria(Column.getColumn("CI", "CIID"), form.getCiId(), Criteria.EQUAL));
				ci.getFirstRow("CI").set("CINAME", form.getCiName());
				DataAccess.update(ci);
			}
			return;
		}
		Row ci = new Row("CI");
		ci.set("CINAME", form.getCiName() != null ? form.getCiName() : getAccountDetails(accountId).getFirstValue("AccountDefinition", "ORG_NAME"));
		ci.set("CITYPEID", form.getCiTypeId());
		dobj.addRow(ci);
		DataAccess.fillGeneratedValues(dobj);
		Row link = new Row("EntityInstanceAssociation");
		link.set("INSTANCEMAPPINGID", ci.get("CIID"));
		link.set("INSTANCE_ID", accountId);
		link.set("ENTITY_ID", MSPCMDBUtil.ACCOUNT_ENTITY_ID);
		dobj.addRow(link);
		DataAccess.add(dobj);
	}

	/** Replaces the account's mail domains by the given ones; an empty list leaves them as they are. */
	public void updateMailDomains(Long accountId, List domains) throws DataAccessException {
		if (domains.isEmpty()) {
			return;
		}
		DataObject dobj = DataAccess.get("AccountMailDomains", new Criteria(Column.getColumn("AccountMailDomains", "ACCOUNTID"), accountId, Criteria.EQUAL));
		dobj.allRows().forEach(dobj::deleteRow);
		for (Object domain : domains) {
			if (!domain.toString().trim().isEmpty()) {
				Row row = new Row("AccountMailDomains");
				row.set("ACCOUNTID", accountId);
				row.set("DOMAINNAME", domain.toString().trim());
				dobj.addRow(row);
			}
		}
		DataAccess.update(dobj);
	}

	public DataObject getAccountDetails(Long accountId) throws DataAccessException {
		return DataAccess.get(QueryConstructor.get(List.of("AccountDefinition", "SDOrganization"), new boolean[]{false, false},
				new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, Criteria.EQUAL)));
	}

	/** Stores the fields the form gives on the account read before. */
	public void updateAccountInfo(AccountDefForm form, DataObject previousAccountDO, HttpServletRequest request) throws DataAccessException {
		setAccountFields(previousAccountDO.getFirstRow("AccountDefinition"), form);
		if (form.getAccountName() != null) {
			previousAccountDO.getFirstRow("SDOrganization").set("NAME", form.getAccountName());
		}
		DataAccess.update(previousAccountDO);
	}

	/** Removes what hangs on the account outside its own tables: its subaccounts (their rows cascade) and its CI. */
	public void deleteAccountDependencies(Long accountId, boolean deleteCI) throws DataAccessException {
		Iterator subaccounts = DataAccess.get("SubAccountMapping", new Criteria(Column.getColumn("SubAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL)).getRows("SubAccountMapping");
		while (subaccounts.hasNext()) {
			DataAccess.delete(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), ((Row) subaccounts.next()).get("SUBACCOUNTID"), Criteria.EQUAL));
		}
		Long ciId = MSPCMDBUtil.getInstance().getCIIDForAccount(accountId);
		if (deleteCI && ciId != null) {
			DataAccess.delete(new Criteria(Column.getColumn("CI", "CIID"), ciId, Criteria.EQUAL));
		}
	}

	/** Deletes the account; its dependent rows go with it (ON DELETE CASCADE), its subaccounts and CI through deleteAccountDependencies. */
	public void deleteAccount(Long accountId, Long userId) throws DataAccessException {
		logger.log(Level.INFO, "User {0} deletes account {1}", new Object[]{userId, accountId});
		deleteAccountDependencies(accountId, true);
		DataAccess.delete(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), accountId, Criteria.EQUAL));
	}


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
		query.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
		Criteria crit = acrossPortals ? null : new Criteria(Column.getColumn("PortalAccounts", "HELPDESKID"), getCurrentPortal(), Criteria.EQUAL);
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
		if (sdu.isRequester(userId)) {
			accounts.keySet().retainAll(java.util.Collections.singleton(getRequesterAccount(userId)));
		} else if (!sdu.isUserContainsRole("SDAdmin", userId)) {
			for (String role : SCOPED_VIEW_ROLES) {
				if (sdu.isUserContainsRole(role, userId)) {
					Set<Long> linked = new HashSet<>();
					Iterator rows = DataAccess.get("TechnicianAccounts", new Criteria(Column.getColumn("TechnicianAccounts", "USERID"), userId, Criteria.EQUAL)).getRows("TechnicianAccounts");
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
		Iterator rows = DataAccess.get("PortalAccounts", new Criteria(Column.getColumn("PortalAccounts", "HELPDESKID"), getCurrentPortal(), Criteria.EQUAL)
				.and(getAccountActiveCriteria(false))).getRows("PortalAccounts");
		while (rows.hasNext()) {
			inactive.add(((Row) rows.next()).getLong("ACCOUNTID"));
		}
		return inactive;
	}

	public boolean isInactiveAccount(Long accountId) throws DataAccessException {
		return accountId != null && getInActiveAccountList().contains(accountId);
	}

	/** The signed-in user may reach the account (it is among their accounts). */
	public boolean isUserAuthorizedForAccount(String accountId) throws DataAccessException {
		return getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()).contains(Long.valueOf(accountId));
	}


	/* ---------------- members used by the v3 API ---------------- */
	public static final Long ALL_TOPIC_GROUPS = -1L;
	public static final Long MSP_ORGANIZATION = 1L;

	/** An account (not a subaccount) of any portal whose lower-cased name is lowerCaseName. */
	public Long getAccountIdAcrossPortalInLowerCase(String lowerCaseName) throws DataAccessException {
		SelectQuery query = new SelectQuery(Table.getTable("AccountDefinition"));
		query.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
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
		return (String) DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), subAccountId, Criteria.EQUAL)).getFirstValue("AccountDefinition", "ORG_NAME");
	}

	/** The desk's own organisation, seeded with this id (schema.sql). */
	public Long getMSPOrganization() {
		return MSP_ORGANIZATION;
	}

	/** The account fields shown to requesters (global config RequesterFeatures/AccountFields, comma-separated). */
	public List<String> getConfiguredAccFieldsForAPI() throws DataAccessException {
		String fields = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequesterFeatures", "AccountFields");
		return fields == null ? new ArrayList<>() : java.util.Arrays.asList(fields.split("\\s*,\\s*"));
	}

	/** Makes the accounts active in the portal, with its topic group mapping there; accounts already in it stay as they are. */
	public void copyAccToPortals(String[] accountIds, Long portalId) throws DataAccessException {
		for (String id : accountIds) {
			Long accountId = Long.valueOf(id);
			if (DataAccess.get("PortalAccounts", new Criteria(Column.getColumn("PortalAccounts", "ACCOUNTID"), accountId, Criteria.EQUAL)
					.and(new Criteria(Column.getColumn("PortalAccounts", "HELPDESKID"), portalId, Criteria.EQUAL))).isEmpty()) {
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
		if (DataAccess.get("TopicGroupAccountMapping", new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("TopicGroupAccountMapping", "HELPDESKID"), portalId, Criteria.EQUAL))).isEmpty()) {
			Row row = new Row("TopicGroupAccountMapping");
			row.set("ACCOUNTID", accountId);
			row.set("TOPICGROUPID", ALL_TOPIC_GROUPS);
			row.set("HELPDESKID", portalId);
			dobj.addRow(row);
		}
		return dobj;
	}


}
