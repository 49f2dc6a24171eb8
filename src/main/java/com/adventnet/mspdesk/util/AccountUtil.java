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


}
