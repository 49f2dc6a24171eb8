package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.ds.query.*;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.*;

import org.json.*;

public class AccountAPIUtil {
	private static final AccountAPIUtil INSTANCE = new AccountAPIUtil();
	private static final List<String> MSP_ONLY_FIELDS = List.of("login_url", "support_email", "head_logo", "log_logo", "ciid", "ci_accountci_fields");
	private static final List<String> FORM_READ_ONLY_FIELDS = List.of("status", "created_time", "lastupdatedtime", "ciid", "ci_accountci_fields");

	public static AccountAPIUtil getInstance() {
		return INSTANCE;
	}

	/* ---------------- add and edit ---------------- */

	/** Refuses a name another account holds, names the organisation, stamps the times and takes the listed attachments. */
	public void accountAddHandler(APIRequest apiRequest, DataObject dob, Object accountId, String accountName) throws Exception {
		checkNameFree(accountName, accountId);
		Row org = dob.getFirstRow("SDOrganization");
		org.set("NAME", accountName);
		dob.updateRow(org);
		Row def = dob.getFirstRow("AccountDefinition");
		long now = System.currentTimeMillis();
		def.set("CREATEDTIME", now);
		def.set("LASTUPDATEDTIME", now);
		dob.updateRow(def);
		addGlobalAttachments(apiRequest, dob, accountId);
	}

	/** A rename must keep names unique; the organisation and, on MSP, the account's CI follow it. */
	public void accountEditHandler(APIRequest apiRequest, DataObject dObj, EntityBeanObject inputBean, Map<String, FieldDiff> fieldDiff) throws Exception {
		Long accountId = apiRequest.inputData.getCurrentEntityID();
		Row def = dObj.getFirstRow("AccountDefinition");
		if (fieldDiff.containsKey("name")) {
			String name = inputBean.getString("name");
			checkNameFree(name, accountId);
			Row org = dObj.getFirstRow("SDOrganization");
			org.set("NAME", name);
			dObj.updateRow(org);
			Long ciId = MSPCMDBUtil.getInstance().getCIIDForAccount(accountId);
			if (ServiceDeskUtil.isMSPLicense() && ciId != null) {
				AccountDefForm form = AccountUtil.getInstance().getAccountDefForm();
				form.setCiId(ciId);
				form.setCiName(name);
				AccountUtil.getInstance().saveChangesToDB(form, accountId, false, new DataObject());
			}
		}
		def.set("LASTUPDATEDTIME", System.currentTimeMillis());
		dObj.updateRow(def);
		addGlobalAttachments(apiRequest, dObj, accountId);
	}

	private void checkNameFree(String name, Object accountId) throws Exception {
		Object holder = DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), name, Criteria.EQUAL)).getFirstValue("AccountDefinition", "ORG_ID");
		if (holder != null && !holder.equals(accountId)) {
			throw new SDPAPIException(4001, "name");
		}
	}

	/** The attachments named by the globalAttIdList transient go to the account. */
	private void addGlobalAttachments(APIRequest apiRequest, DataObject dob, Object accountId) throws DataAccessException {
		Set<Long> ids = (Set<Long>) apiRequest.getTransientValue("globalAttIdList");
		if (ids == null) {
			return;
		}
		Iterator rows = DataAccess.get("AccountAttachments", new Criteria(Column.getColumn("AccountAttachments", "ATTACHMENTID"), ids, Criteria.IN)).getRows("AccountAttachments");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			row.set("ACCOUNTID", accountId);
			dob.addRow(row);
		}
	}

	/** The account's row in the current portal: added (active) when missing. */
	public void addOrUpdatePortalAccountsTable(APIRequest apiRequest, DataObject dob, Object accountId) {
		Long portal = AccountUtil.getInstance().getCurrentPortal();
		Iterator rows = dob.getRows("PortalAccounts");
		while (rows != null && rows.hasNext()) {
			if (portal.equals(((Row) rows.next()).getLong("HELPDESKID"))) {
				return;
			}
		}
		Row row = new Row("PortalAccounts");
		row.set("ACCOUNTID", accountId);
		row.set("HELPDESKID", portal);
		row.set("STATUSID", AccountUtil.ACTIVE_STATUS);
		dob.addRow(row);
	}

	/** After an account is stored: on MSP its CI, on SCP its topic group mapping in the portal. */
	public void handlePostAccountAddOperations(DataObject dobj, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		if (!"account".equals(apiRequest.entity.getName())) {
			return;
		}
		Long accountId = entityJSON.getLong("id");
		AccountUtil au = AccountUtil.getInstance();
		if (ServiceDeskUtil.isMSPLicense()) {
			AccountDefForm form = au.getAccountDefForm();
			form.setCiTypeId(au.getAccountCITypeID());
			au.saveChangesToDB(form, accountId, false, new DataObject());
		} else if (ServiceDeskUtil.isSCPLicense()) {
			DataAccess.add(au.getTopicGroupsAccountMappingDO(accountId));
		}
	}

	/* ---------------- references and authorization ---------------- */

	/** The account of the JSON (by id, else by name) when the user may use it, inactive ones included; else null. */
	public Long validateAndGetAccountIdForAPI(JSONObject accountJSON, Long currentValueInDB, Long userId) throws Exception {
		Long accId = accountJSON.has("id") ? (Long) accountJSON.optLong("id") : AccountUtil.getInstance().getMSPAccountId(accountJSON.optString("name", null));
		return accId != null && mayUseAccount(userId, accId) ? accId : null;
	}

	/** The system user and SCP technicians may use any existing account, others those within their reach. */
	private boolean mayUseAccount(Long userId, Long accId) throws Exception {
		ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
		boolean anyAccount = userId == null || userId.equals(sdu.getSystemUser()) || (ServiceDeskUtil.isSCPLicense() && sdu.isTechnicianCheck(userId));
		Object bypass = MDHThreadLocal.getAdditionalInfo("BypassAccInactive");
		MDHThreadLocal.setAdditionalInfo("BypassAccInactive", true);
		try {
			return (anyAccount ? AccountUtil.getInstance().getAllAccounts(true).keySet() : AccountUtil.getInstance().getUserAccounts_ReadOnly(userId)).contains(accId);
		} finally {
			if (bypass == null) {
				MDHThreadLocal.removeAdditionalInfo("BypassAccInactive");
			}
		}
	}

	/** A convenience operation needs one of its roles; an account, or a child under one, needs the account within the user's reach. */
	public boolean isAuthorized(EntityBeanObject eob, APIRequest apiRequest, AuthInfo info) throws Exception {
		if (info.operationName != null) {
			for (Object role : apiRequest.entity.getRoles(info.operationName)) {
				if (ServiceDeskUtil.getInstance().isUserContainsRole(role.toString(), apiRequest.userId)) {
					return true;
				}
			}
			return false;
		}
		Long accId = null;
		if (apiRequest.navigationInfo != null && "account".equals(apiRequest.navigationInfo.getParentEntity().getName())) {
			accId = apiRequest.navigationInfo.getParentId();
		} else if (eob != null && "account".equals(apiRequest.entity.getName())) {
			accId = eob.getLong("id");
		}
		return accId == null || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId) || mayUseAccount(apiRequest.userId, accId);
	}

	/** The desk's own default-site creation marks its call with the transient isDefaultSiteCreation. */
	public boolean isRequestForDefaultSiteCreation(APIRequest apiRequest) {
		return Boolean.TRUE.equals(apiRequest.getTransientValue("isDefaultSiteCreation"));
	}

	/* ---------------- fields shown ---------------- */

	/** Requesters see the configured account fields only. */
	public boolean showOnlyConfiguredFields(APIRequest apiRequest) throws Exception {
		return apiRequest != null && ServiceDeskUtil.getInstance().isRequester(apiRequest.userId);
	}

	/** confFields for requesters, IdAndName for a technician who may not view accounts, else all. */
	public String getFieldsToShow(APIRequest apiRequest) throws Exception {
		ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
		if (showOnlyConfiguredFields(apiRequest)) {
			return "confFields";
		}
		boolean viewer = sdu.isUserContainsRole("SDAdmin", apiRequest.userId) || sdu.isUserContainsRole("ViewAccounts", apiRequest.userId) || sdu.isUserContainsRole("ViewAccountInfo", apiRequest.userId);
		return viewer ? "all" : "IdAndName";
	}

	/** The CI link is shown only when the list asks for ciid. */
	public void setTransObjectForAccountComponent(APIRequest apiRequest) {
		List<String> required = apiRequest.inputData.getListInfo().getRequiredFields();
		if (required != null && !required.contains("ciid")) {
			apiRequest.setTransientValue("removeCiid", true);
		}
	}

	/* ---------------- metainfo ---------------- */

	/** The default columns of a list view. */
	public ArrayList<String> getFieldsToAddAsPartialFieldsInMetaInfo(String forStr, String entityName) {
		ArrayList<String> fields = new ArrayList<>();
		if ("listview".equals(forStr)) {
			fields.addAll(List.of("name", "description", "email", "phone", "status", "account"));
		}
		return fields;
	}

	public ArrayList<String> getFieldsToRemoveFromMetaInfo(String forStr, boolean isActiveFilter) {
		ArrayList<String> fields = new ArrayList<>();
		if ("history".equals(forStr)) {
			fields.addAll(List.of("lastupdatedtime", "created_time", "ciid", "ci_accountci_fields", "attachments", "subaccounts"));
		} else if ("advanced_search_filter".equals(forStr)) {
			fields.addAll(List.of("head_logo", "log_logo", "ciid", "attachments", "subaccounts"));
			if (isActiveFilter) {
				fields.add("status");
			}
		} else if ("template".equals(forStr) || "addEditForm".equals(forStr)) {
			fields.addAll(FORM_READ_ONLY_FIELDS);
		}
		return fields;
	}

	public void removeUnwantedFieldsForSCP(JSONObject fieldsJson, APIRequest apiRequest) {
		fieldsJson.keySet().removeIf(MSP_ONLY_FIELDS::contains);
	}

	/** A pick list's default value becomes {name}; a default that is not allowed is dropped. */
	public void handleDefaultValueForAccountPickListFieldForTemplate(JSONObject result) {
		JSONObject fields = result.getJSONObject("fields");
		List<JSONObject> all = new ArrayList<>();
		fields.keySet().forEach(k -> all.add(fields.getJSONObject(k)));
		fields.getJSONObject("accountudf_fields").getJSONObject("fields").toMap().keySet().forEach(k -> all.add(fields.getJSONObject("accountudf_fields").getJSONObject("fields").getJSONObject(k)));
		for (JSONObject field : all) {
			Object value = "Pick List".equals(field.optString("display_type")) ? field.remove("default_value") : null;
			if (value != null && field.getJSONArray("allowed_values").toList().contains(value)) {
				field.put("default_value", new JSONObject().put("name", value));
			}
		}
	}

	/** topic_groups: the current portal's topic groups to choose from. */
	public void addTopicGroupInMeta(JSONObject result) throws DataAccessException {
		JSONArray allowed = new JSONArray();
		Iterator rows = DataAccess.get("TopicGroup", new Criteria(Column.getColumn("TopicGroup", "HELPDESKID"), AccountUtil.getInstance().getCurrentPortal(), Criteria.EQUAL)).getRows("TopicGroup");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			allowed.put(new JSONObject().put("id", row.get("TOPICGROUPID")).put("name", row.get("NAME")));
		}
		result.getJSONObject("fields").put("topic_groups", new JSONObject().put("name", "topic_groups").put("display_name", SDPAPIUtil.getI18NString("scp.account.topic_groups"))
				.put("display_type", "Multi Select").put("allowed_values", allowed));
	}
}
