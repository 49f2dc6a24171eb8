/*
 * Customizes the generic entity handler for accounts. It resolves account references from input
 * JSON, narrows queries to the accounts a user may see, reshapes meta info and history output, and
 * writes generated account IDs into child rows before saving. Subaccount, attachment and account
 * advisory requests also pass through it, so many branches test the request's entity or referring
 * entity name and whether the license is SCP or MSP. Per-request state is read from APIContext and
 * MDHThreadLocal, and the "BypassAccInactive" flag is set only around the base list and count
 * calls. handleAPICall names SCP copy-to-portal adds "copy_to_portal"; when that resolves to
 * COPY_TO_PORTAL, handleForCopyToPortal may call the update API with a "copy_to_portal" transient
 * value that updateDOForEdit reads.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountConstants;
import com.calvodex.sdpod.v3api.utils.account.AccountConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountConvenienceOperations;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.MSPWorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity handler for accounts; it keeps no instance state of its own and reads the inherited
 * entity field for tables, fields and cache keys.
 */
public class AccountHandler extends DefaultEntityHandler {

	private static Logger logger = Logger.getLogger(AccountHandler.class.getName());

	/**
	 * Hands the entity straight to the base handler.
	 */
	public AccountHandler(Entity entity) {
		super(entity);
	}

	/*********************** Custom logic to handle double entity operation for account start ****************************/

	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		// Resolves the account ID that a referring entity's field should store. Null JSON means no
		// account and returns null, and an empty object is rejected with error 4001 naming the
		// field. If the JSON's identifier equals the stored value, the stored ID is kept.
		// Otherwise the ID comes from AccountAPIUtil validation, with fallbacks by ID or name for
		// a few referring cases. Any result that is still null or not positive ends in error 4001.
		if(thisEntityJSON == null) {
			return null;
		}

		else if(thisEntityJSON.isEmpty()) {
			logger.log(Level.INFO, "thisEntityJSON is empty");
			throw new SDPAPIException(4001,referringField.getName());
		}

		Field identifierField = EntityFields.getIdentifierField(entity);

		// optLong gives 0 when the identifier key is absent or not numeric, so input holding only
		// a name yields entityId 0, which the entityId > 0 checks below treat as a cue to look the
		// account up by name.
		Long entityId = thisEntityJSON.optLong(identifierField.getName());
		APIRequest apiRequest = APIContext.getAPIRequest();

		// Compares string forms, so a null currentValueInDB becomes "null" and never matches; for
		// example, entityId 0 with a stored null compares "0" with "null" and falls through to
		// validation.
		if (String.valueOf(entityId).equals(String.valueOf(currentValueInDB))) {
			// Even an unchanged account blocks writes from a subaccount or account advisory when
			// that account is inactive; GET requests skip this check.
			if (("subaccount".equalsIgnoreCase(referringEntity.getName()) || "account_advisory".equalsIgnoreCase(referringEntity.getName()))
					&& (apiRequest.operation != EntityOperation.GET) && AccountUtil.getInstance().isInactiveAccount(currentValueInDB)) {
				logger.log(Level.INFO, "Cannot edit inaactive accounts");
				throw new SDPAPIException("sdp.msp.account.inactive.noedit", 4007);
			}
			logger.log(Level.INFO, "returning currentValueInDB : {0}", currentValueInDB);
			return currentValueInDB;
		}

		Long userId = APIContext.getLoggedInUserId();
		// The logged-in user is passed to validation together with the stored value; a null or
		// non-positive result is left to the fallbacks below.
		Long accId = AccountAPIUtil.getInstance().validateAndGetAccountIdForAPI(thisEntityJSON, currentValueInDB, userId);
		logger.log(Level.INFO, "accId in checkAllowedValueAndGetID : {0}", accId);
		// Fallbacks apply only when a referring entity is known. They cover a non-technician
		// creating a request that MSPWorkOrderValidationUtil reports as coming from mail, an SCP
		// user group edit by a ModifyAccounts user during a copy to another portal, and an MSP
		// default site creation. Each takes the JSON ID when it is positive, and otherwise looks
		// the account up by name.
		if (accId == null || accId <= 0) {
			if (referringEntity != null) {
				if (!ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && "request".equalsIgnoreCase(referringEntity.getName())) {
					if (MSPWorkOrderValidationUtil.getInstance().isMSPRequesterFromMail(userId, apiRequest)) {
						accId = entityId > 0 ? entityId : AccountUtil.getInstance().getMSPAccountId(thisEntityJSON.optString("name", null));
					}
				} else if (ServiceDeskUtil.isSCPLicense() && "user_group".equalsIgnoreCase(referringEntity.getName()) && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyAccounts", apiRequest.userId)) {
					// The transient value goes through String.valueOf and then Boolean.valueOf, so
					// both Boolean true and the string "true" pass and any other value fails.
					if ((apiRequest.getTransientValue("fromCopyAccountToOtherPortal") != null && Boolean.valueOf(String.valueOf(apiRequest.getTransientValue("fromCopyAccountToOtherPortal"))))) {
						accId = entityId > 0 ? entityId : AccountUtil.getInstance().getMSPAccountId(thisEntityJSON.optString("name", null));
					}
				} else if (ServiceDeskUtil.isMSPLicense() && AccountAPIUtil.getInstance().isRequestForDefaultSiteCreation(apiRequest)) {
					accId = entityId > 0 ? entityId : AccountUtil.getInstance().getMSPAccountId(thisEntityJSON.optString("name", null));
				}
			}
		}
		// Repeats the inactive-account check for an ID reached through validation or a fallback,
		// because the earlier check covered only the unchanged-value path.
		if (accId != null && referringEntity != null &&
				("subaccount".equalsIgnoreCase(referringEntity.getName()) || "account_advisory".equalsIgnoreCase(referringEntity.getName()))
				&& (apiRequest.operation != EntityOperation.GET) && AccountUtil.getInstance().isInactiveAccount(accId)) {
			logger.log(Level.INFO, "Cannot edit inaactive accounts");
			throw new SDPAPIException("sdp.msp.account.inactive.noedit", 4007);
		}

		// Zero or negative IDs are not accepted, even when a fallback produced them.
		if (accId != null && accId > 0) {
			return accId;
		}

		// Logs every argument, printing "null" for a missing entity or field, before the final
		// error.
		logger.log(Level.INFO, "invalid input in checkAllowedValueAndGetID referringEntity : {0} || referringField : {1} || referringEntityId : {2} || thisEntityJSON : {3} || currentValueInDB : {4}",
				new Object[]{referringEntity == null ? "null" : referringEntity.getName(), referringField == null ? "null" : referringField.getName(), referringEntityId, thisEntityJSON, currentValueInDB});
		throw new SDPAPIException(4001, referringField.getName());
	}

	/*********************** Custom logic to handle double entity operation for account end ****************************/

	/*********************** Account Convenience methods start ****************************/

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		// Routes account convenience operations to handleAccountConvenienceOperation and
		// everything else to the base handler, after the SCP upload checks. Any exception that is
		// not an SDPAPIException is logged and replaced by error 4004, so callers only see API
		// errors. On success, the result's entity response is copied to apiRequest.er.
		APIResult result = null;
		String convenienceOperationName = apiRequest.convenienceOperationName;
		try {
			// A null operation from getOperation means the request takes the normal base path
			// below.
			AccountConvenienceOperations accConvenienceOperation = AccountConvenienceOperations.getOperation(apiRequest);
			if (null != accConvenienceOperation) {
				result = handleAccountConvenienceOperation(accConvenienceOperation, apiRequest);
			} else {
				// For an SCP upload, the target account must be active or error 4007 is raised. A
				// true "global" flag in the input is stored in MDHThreadLocal as
				// "addAsGlobalAttachment", which makes it available to later steps on this thread.
				if (ServiceDeskUtil.isSCPLicense() && "upload".equals(convenienceOperationName)) {
					if (AccountUtil.getInstance().isInactiveAccount(apiRequest.entityId)) {
						throw new SDPAPIException("sdp.msp.account.inactive.noedit", 4007);
					}
					
					JSONObject inputJson = apiRequest.inputData.getInputJSON();
					
					if(inputJson != null && inputJson.has("global")) {
						
						// getBoolean throws when "global" holds something other than a boolean or
						// a "true"/"false" string; the catch below turns that into error 4004.
						Boolean isGlobalAttachment = inputJson.getBoolean("global");
						if(isGlobalAttachment) {
							MDHThreadLocal.setAdditionalInfo("addAsGlobalAttachment", true);
						}
						
					}
					
					
				}
				result = super.handleOperation(apiRequest);
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			if(e instanceof SDPAPIException) {
				throw e;
			} else {
				throw new SDPAPIException(4004);
			}
		}
		// A null result leaves apiRequest.er as it was.
		if(result != null) {
			apiRequest.er = result.er;
		}
		return result;
	}

	/**
	 * Checks authorization with an AuthInfo that carries the convenience operation name, and fails
	 * with 4002 when denied. Copy-to-portal runs here; every other operation runs through its own
	 * execute. Errors are wrapped the same way as in handleOperation. The user audit history step
	 * runs only after success, because any exception leaves the method before reaching it.
	 */
	public APIResult handleAccountConvenienceOperation(AccountConvenienceOperations accConvenienceOperation, APIRequest apiRequest) throws SDPAPIException, Exception {
		APIResult apiResult = null;
		try {
			AuthInfo authInfo= new AuthInfo(apiRequest.entity, apiRequest.operation);
			authInfo.operationName=apiRequest.convenienceOperationName;
			if(!AccountAPIUtil.getInstance().isAuthorized(null, apiRequest,authInfo)) {
				throw new SDPAPIException(4002);
			}
			logger.log(Level.FINE, "accConvenienceOperation -> {0}", accConvenienceOperation);
			if (accConvenienceOperation == AccountConvenienceOperations.COPY_TO_PORTAL) {
				apiResult = handleForCopyToPortal(apiRequest);
			} else {
				apiResult = accConvenienceOperation.execute(apiRequest);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);

			if (e instanceof SDPAPIException) {
				throw e;
			} else {
				throw new SDPAPIException(4004);
			}
		}

		AccountConvenienceOpUtil.getInstance().handleUserAuditHistoryForAccountOperations(apiRequest, apiResult);

		return apiResult;
	}

	/*********************** Account Convenience methods end ****************************/



	/*********************** For scoping entity start  ****************************/

	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		// Adds an ORG_ID IN filter over the user's read-only account set to the allowed-values
		// criteria, ANDed with any criteria passed in, then defers to the base method. The filter
		// is skipped for a null user, for the system user and for SCP technicians; under any other
		// license, technicians are filtered too.
		Long userID = apiRequest.userId;
		if(userID != null && !ServiceDeskUtil.getInstance().isSystemUserInAPI() && (!ServiceDeskUtil.isSCPLicense() || !ServiceDeskUtil.getInstance().isTechnicianCheck(userID))) {
			Set userAccounts = AccountUtil.getInstance().getUserAccounts_ReadOnly(userID);
			Criteria userAccCrit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), userAccounts.toArray(), Criteria.IN);
			if(crit != null) crit = crit.and(userAccCrit);
			else crit = userAccCrit;
		}
		return super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
	}

	/**
	 * Restricts a query to the accounts from getAllAccounts_ReadOnly for the request's user,
	 * taking the request from APIContext when none is passed. Unlike the allowed-values scope,
	 * SDAdmin users are exempt here as well, and setCriteria replaces any criteria the query
	 * already had rather than ANDing with it.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {

		if (apiRequest == null) {
			apiRequest = APIContext.getAPIRequest();
		}

		Long userID = apiRequest.userId;
		if (userID != null && !ServiceDeskUtil.getInstance().isSystemUserInAPI() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userID) && (!ServiceDeskUtil.isSCPLicense() || !ServiceDeskUtil.getInstance().isTechnicianCheck(userID))) {
			// The key set of the returned map supplies the ORG_ID values for the IN filter.
			Set userAccounts = AccountUtil.getInstance().getAllAccounts_ReadOnly(userID, false).keySet();
			Criteria userAccCrit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), userAccounts.toArray(), Criteria.IN);
			query.setCriteria(userAccCrit);
		}

	}
	
	/**
	 * Both the base check and AccountAPIUtil's account check must pass. For the attachment entity,
	 * the answer is then decided by roles alone: GET needs ViewAccounts or ViewAccountInfo, and
	 * any other operation needs ModifyAccounts.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		
		Boolean isAuthorized =super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(!isAuthorized) {
			return false;
		}
		
		if(!AccountAPIUtil.getInstance().isAuthorized(eob, apiRequest, info))
		 {
			return false;
		}
		
		if("attachment".equalsIgnoreCase(apiRequest.entity.getName())){
			if(EntityOperation.GET.equals(apiRequest.operation)) {
				isAuthorized = ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts", apiRequest.userId) || ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccountInfo", apiRequest.userId);
			}
			else {
				isAuthorized = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyAccounts", apiRequest.userId);
			}
		}
		return isAuthorized;
	}

	/**
	 * To apply scope for query
	 */
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		// Builds the single-record query from every GET table except EntityInstanceAssociation,
		// all left-joined, filtered by identifier = id, with the UDF holder tables appended. Scope
		// is then added unless the caller is the system user, there is no request, or an SCP
		// technician is calling. SDAdmin and SDAccountAdmin users are also unrestricted.
		Field field = EntityFields.getIdentifierField(entity);
		String tableName = field.getTableName();
		String colName = field.getColumnName();
		Criteria crit = new Criteria(Column.getColumn(tableName, colName), id, Criteria.EQUAL);
		SelectQuery sql = null;
		List<String> allTables = new ArrayList<>();
		allTables.addAll(entity.getAllTablesForGetOperation());
		// EntityInstanceAssociation is left out of the table list; under MSP it is joined
		// separately through CMDBApiUtil on AccountDefinition.ORG_ID, with its three columns
		// selected.
		allTables.removeIf(table -> "EntityInstanceAssociation".equals(table));
		// One flag per remaining table; setting them all to true makes every join a LEFT join, so
		// missing optional rows do not drop the account.
		boolean[] isLeftJoins = new boolean[allTables.size()];
		Arrays.fill(isLeftJoins, true);
		sql = QueryConstructor.get(allTables, isLeftJoins, crit);
		List<Field> fields = EntityFields.getUDFHolderFields(entity);
		for(Field udfField: fields) {
			UDFValueHandler.appendTableToQuery(sql, udfField, true);
		}
		if (ServiceDeskUtil.isMSPLicense()) {
			CMDBApiUtil.getInstance().addEntityInstanceAssociationJoinToBaseQuery(sql, "account", "AccountDefinition", "ORG_ID");
			sql.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
			sql.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
			sql.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
		}

		// The system user always gets the unscoped query.
		if(ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			return sql;
		}
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Without a request there is no user to scope by, so the query is returned unrestricted.
		if(apiRequest==null)
		{
			return sql;
		}

		Long userId = apiRequest.userId;
		if(ServiceDeskUtil.isSCPLicense() && ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
			return sql;
		}
		if (userId != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin", userId)) {
			String userType = ServiceDeskUtil.getInstance().getUserType(userId);
			Criteria accCrit = null;
			// Requesters without SDAccountManager see only their own account, or their own
			// subaccount when the request is for the subaccount entity; if that lookup returns
			// null, no filter is added. Everyone else gets an IN filter over their read-only
			// accounts.
			if (userType.equals("Requester") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId)) {
				Long reqAccount = null;
				if ("subaccount".equalsIgnoreCase(apiRequest.entity.getName())) {
					reqAccount = AccountUtil.getInstance().getRequesterSubAccount(userId);
				} else {
					reqAccount = AccountUtil.getInstance().getRequesterAccount(userId);
				}
				if (reqAccount != null) {
					accCrit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), reqAccount, Criteria.EQUAL);
				}
			} else {
				Set userAccounts = AccountUtil.getInstance().getUserAccounts_ReadOnly(userId);
				accCrit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), userAccounts.toArray(),
						Criteria.IN);
			}
			if(accCrit != null) {
				// The account filter is ANDed with the identifier criteria, so the row must match
				// both; an account outside the user's scope yields no rows rather than an error
				// here.
				sql.setCriteria(sql.getCriteria().and(accCrit));
			}
		}
		return sql;
	}
	
		@Override
	public boolean isValidEntity(Long[] ids) throws Exception {

		// A single ID of 0 counts as valid for users with the EnableMaps role; any other input
		// goes to the base check.
		if (ServiceDeskUtil.getInstance().isUserContainsRole("EnableMaps") && ids.length == 1 && ids[0] == 0) {
			return true;
		}
		return super.isValidEntity(ids);
	}

	/*********************** For scoping entity end  ****************************/

	/*********************** To change metainfo start  ****************************/

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		
		// Starts from the base meta info and edits its "fields" object in place. SCP trims fields,
		// configured-only mode keeps just the configured UDF fields, and the input "for" value
		// selects partial fields, removals and display tweaks. Later steps drop or rewrite
		// attachment UDF fields and, on SCP, add topic groups.
		JSONObject result = super.getMetaInfoFor(apiRequest);
		Long userId=apiRequest.userId;
		
		if(ServiceDeskUtil.isSCPLicense()) {
			JSONObject fieldsJson = result.getJSONObject("fields");	
			AccountAPIUtil.getInstance().removeUnwantedFieldsForSCP(fieldsJson, apiRequest);
		}
		
		if(AccountAPIUtil.getInstance().showOnlyConfiguredFields(apiRequest)) {
			JSONObject fields = result.getJSONObject("fields");
			String udfHolderName = "accountudf_fields";
			
			if(fields.has(udfHolderName)) {
				
				List<String> confFields = AccountUtil.getInstance().getConfiguredAccFieldsForAPI();
				// keySet().removeIf removes entries from the JSONObject itself, because org.json's
				// keySet is a view of its map; for example, configured [a] with UDF fields a and b
				// leaves only a.
				result.getJSONObject("fields").getJSONObject(udfHolderName).getJSONObject("fields").keySet().removeIf(key -> !confFields.contains(key));
			}
		}
		
		
		
		InputData inputData=apiRequest.inputData;
		JSONObject inputJson = inputData.getInputJSON();
		String forStr = null;
		
		if(inputJson != null) {
			
			// optString does not return null for a missing "for", so the blank check is what skips
			// this block.
			forStr = inputJson.optString("for");
			if(forStr != null && !forStr.trim().isEmpty()) {
				
				// adding partial_field key for only required fields
				ArrayList<String> fields = AccountAPIUtil.getInstance().getFieldsToAddAsPartialFieldsInMetaInfo(forStr, apiRequest.entity.getName());
				// Only fields present in the meta get "partial_field"; listed names with no
				// matching field are ignored.
				if(!fields.isEmpty()) {
						for(String field : fields) {
							if(result.getJSONObject("fields").has(field)){
								result.getJSONObject("fields").getJSONObject(field).put("partial_field", true);
							}
						}
					}
				
				// is_active_filter is read only for advanced search and defaults to true; every
				// other "for" value passes true.
				boolean isActiveFilter = true;
				if("advanced_search_filter".equals(forStr))
				{
					isActiveFilter = inputJson.optBoolean("is_active_filter",true);
				}
				
				// remove fields from fields object
				ArrayList<String> fieldsToRemove = AccountAPIUtil.getInstance().getFieldsToRemoveFromMetaInfo(forStr,isActiveFilter);
				if(!fieldsToRemove.isEmpty()) {
					result.getJSONObject("fields").keySet().removeIf(fieldsToRemove :: contains);
				}
				
				//If the meta info is requested for history, then modify description field value as single_line
				if("history".equals(forStr)) {
					
					// The history case requires a description field in the meta, because
					// getJSONObject throws when it is missing.
					JSONObject descObj = result.getJSONObject("fields").getJSONObject("description");
					descObj.put("display_type", "Single Line");
					result.getJSONObject("fields").put("description", descObj);
				}
				
				if("template".equals(forStr)||"addEditForm".equals(forStr))
				{
					AccountAPIUtil.getInstance().handleDefaultValueForAccountPickListFieldForTemplate(result);
				}
			}
		}
		// Attachment-type UDF fields are handled specially in two cases: advanced search, and SCP
		// web-client lists of subaccounts under an account parent that have a parent ID and no
		// subaccount ID.
		if("advanced_search_filter".equals(forStr) || (ServiceDeskUtil.isSCPLicense() && apiRequest.isFromWebClient() && entity!=null && "subaccount".equals(entity.getName()) && apiRequest.navigationInfo!=null && apiRequest.navigationInfo.getParentEntity()!=null && "account".equals(apiRequest.navigationInfo.getParentEntity().getName()) && apiRequest.navigationInfo.getParentId()!=null && apiRequest.entityId==null)) {
			List<String> fileFields = new ArrayList<>();
			for(Field udfHolder : EntityFields.getUDFHolderFields(entity)) {
				UDFValueHandler.getDynamicFields(udfHolder).values().forEach(udfField -> {
					if (udfField.getDisplayType().equals("Attachment")) {
						fileFields.add(udfField.getName());
					}
				});
			}
			if(!fileFields.isEmpty()) {
				if("advanced_search_filter".equals(forStr)) {
					// Advanced search drops the attachment fields. The subaccount case instead
					// points each one's "base_url" at the parent account; for example, parent 42
					// gives "/api/v3/accounts/42".
					result.getJSONObject("fields").getJSONObject("accountudf_fields").getJSONObject("fields").keySet().removeIf(fileFields::contains);
				}
				else {
					Long parentId = apiRequest.navigationInfo.getParentId();
					for(String field : fileFields) {
						result.getJSONObject("fields").getJSONObject("accountudf_fields").getJSONObject("fields").getJSONObject(field).put("base_url", "/api/v3/accounts/"+parentId);
					}
				}
			}
		}
		// forStr is null only when there is no input JSON, so input that lacks "for" leaves it
		// non-null and does not get topic groups; only the absent-input and "template" cases do.
		if(ServiceDeskUtil.isSCPLicense() && (apiRequest.entity!=null && "account".equals(apiRequest.entity.getName()) && (forStr==null || "template".equals(forStr)))) {
			AccountAPIUtil.getInstance().addTopicGroupInMeta(result);
		}
		
		
		
		return result;
	}
	
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {

		// Narrows the base decision. A field the base excludes stays excluded, and id, name and
		// accountudf_fields always stay. Otherwise, in configured-only mode, only configured
		// fields stay. Any exception keeps the field, so a lookup failure shows more fields rather
		// than fewer.
		boolean result = super.includeFieldInMetainfo(field, inputData, parentInfo);

		if (!result) {
			return false;
		}

		try {

			if (field.getName().equals("id") || field.getName().equals("name") || field.getName().equals("accountudf_fields")) {
				return true;
			}

			APIRequest apiRequest = APIContext.getAPIRequest();

			if (!AccountAPIUtil.getInstance().showOnlyConfiguredFields(apiRequest)) {
				return true;
			}
			List<String> confFields = AccountUtil.getInstance().getConfiguredAccFieldsForAPI();
			return confFields.contains(field.getName());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when fetching meta info for Accounts", e.getMessage());
			return true;
		}

	}
	/*********************** To change metainfo end  ****************************/


	/*********************** To modify output JSON start  ****************************/

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dObj) throws Exception {

		// Delegates unchanged to the base conversion.
		return super.convertToJSON(apiRequest, dObj);
	}

	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		// AccountAPIUtil sets its transient object on the request before the base method builds
		// the JSON rows, so it is in place while they are converted.
		AccountAPIUtil.getInstance().setTransObjectForAccountComponent(apiRequest);
		return super.converToJSONArray(apiRequest, query, listInfo);
	}
	
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
	    
		// When accounts are listed as a solution's associated_accounts, only id and name are
		// required, overriding whatever fields the caller asked for; getRange returns Range(0, 0)
		// for the same case.
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		if (apiRequest != null && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null) {
			String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
		    if ("Solution".equalsIgnoreCase(parentEntity) && apiRequest.navigationInfo.getRefField() != null) {
		    	String refField = apiRequest.navigationInfo.getRefField().getName();
				if ("associated_accounts".equalsIgnoreCase(refField)) {
					List<String> fieldRequired = new ArrayList<String>();
					fieldRequired.add("id");
					fieldRequired.add("name");
					input.setFieldsRequired(fieldRequired);
				}
			}
		}
		super.addSelectColumnsToSelectQuery(query, input);
	}
	
	/**
	 * Returns true for every account request.
	 */
	protected boolean isNewUDFFlow() {
		return true;
	}


	/*********************** To modify output JSON end  ****************************/



	/*********************** To modify DO start  ****************************/

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// Builds the DataObject for an add and fills generated values, then reads ORG_ID and
		// ORG_NAME from the filled object. That ID is written into the additional-fields,
		// attachment and multi-select rows so each child row points at the account being added.
		DataObject dob = super.convertToDO(apiRequest);
		dob=DataAccessUtil.getInstance().fillGeneratedValues(dob);
		
		Object accountId = dob.getFirstValue("SDOrganization", "ORG_ID");
		// The name must be present, because toString is called on the value directly.
		String accountName = dob.getFirstValue("AccountDefinition", "ORG_NAME").toString();

		AccountAPIUtil.getInstance().accountAddHandler(apiRequest, dob, accountId, accountName);

		// Subaccounts skip the portal accounts table; only other entities write it on add.
		if (!apiRequest.entity.getName().equalsIgnoreCase("subaccount")) {
			AccountAPIUtil.getInstance().addOrUpdatePortalAccountsTable(apiRequest, dob, accountId);
		}
		// Only the first AccountAdditionalFields row gets the ID, while every AccountAttachments
		// and AccountMultiSelectFields row is updated.
		if(dob.containsTable("AccountAdditionalFields")) {
			Row adRow = dob.getFirstRow("AccountAdditionalFields");
			adRow.set("INSTANCE_ID", accountId);
			dob.updateRow(adRow);
		}
		if (dob.containsTable("AccountAttachments")) {
			Iterator rows = dob.getRows("AccountAttachments");
			while (rows.hasNext()) {
				Row attRow = (Row) rows.next();
				attRow.set("ACCOUNTID", accountId);
				dob.updateRow(attRow);
			}
		}
		if (dob.containsTable("AccountMultiSelectFields")) {
			Iterator rows = dob.getRows("AccountMultiSelectFields");
			while (rows.hasNext()) {
				Row attRow = (Row) rows.next();
				attRow.set("INSTANCE_ID", accountId);
				dob.updateRow(attRow);
			}
		}
		return dob;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
		// After the base edit, compares the stored bean with the input bean and runs the account
		// edit handler only when something other than lastupdatedtime changed. It then clears logo
		// IDs of -1. For a copy-to-portal update, it adds portal account rows and merges the
		// account's topic group mapping into the same DataObject.
		super.updateDOForEdit(apiRequest,dObj);
		Long accountId = apiRequest.inputData.getCurrentEntityID();
		
		EntityBeanObject inputBean = apiRequest.inputData.getCurrentBeanObject();
		
		EntityBeanObject oldBean = apiRequest.authInfo.oldBean ;
		Map<String, FieldDiff> fieldDiff = EntityBeanUtil.getDiff(oldBean, inputBean);
		// Removing lastupdatedtime keeps a timestamp-only change from counting as an edit.
		fieldDiff.remove("lastupdatedtime");
		if (!fieldDiff.isEmpty()) {
			AccountAPIUtil.getInstance().accountEditHandler(apiRequest, dObj, inputBean, fieldDiff);
		}
		if(dObj.containsTable("AccountLogoImages")) {
			Row r = dObj.getFirstRow("AccountLogoImages");
			Long headerId = r.getLong("HEADERID");
			// A value of -1 in HEADERID or LOGINID becomes null; for example, HEADERID -1 is
			// cleared while 57 stays.
			if(headerId != null && headerId == -1){
				r.set("HEADERID", null);
			}
			Long loginId = r.getLong("LOGINID");
			if(loginId != null && loginId == -1){
				r.set("LOGINID", null);
			}
			dObj.updateRow(r);
		}

		boolean isCopyToPortal = false;
		// handleForCopyToPortal puts "copy_to_portal" = true in the transObj it sends with the
		// update call. Here the value is parsed from its string form, so true and "true" both
		// count.
		if (apiRequest.getTransientValue("copy_to_portal") != null) {
			isCopyToPortal = Boolean.parseBoolean(apiRequest.getTransientValue("copy_to_portal").toString());
		}
		if (isCopyToPortal) {
			AccountAPIUtil.getInstance().addOrUpdatePortalAccountsTable(apiRequest, dObj, accountId);
			// The topic group mapping rows are merged into dObj alongside the account changes.
			DataObject tgDo = AccountUtil.getInstance().getTopicGroupsAccountMappingDO(accountId);
			dObj.merge(tgDo);
		}

	}
	/*********************** To modify DO end  ****************************/


	/*********************** To handle deletion start  ****************************/

	public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		// Refuses to delete the MSP organization account with error 4007; for any other account,
		// its dependencies are removed through AccountUtil.
		Long accId = apiRequest.inputData.getCurrentEntityID();
		if(accId.equals(AccountUtil.getInstance().getMSPOrganization())) {
			throw new SDPAPIException("sdp.msp.account.delete.msp.org", 4007);
		}
		AccountUtil.getInstance().deleteAccountDependencies(accId, true);
	}

	/*********************** To handle deletion end  ****************************/

	@Override
	public String getReferringColumnName(Field refField) throws Exception {

		// Fills in only names the base leaves null: attachments and subaccounts map to ACCOUNTID,
		// site maps to SITEID, and any other field stays null.
		String toReturn = super.getReferringColumnName(refField);
		if(toReturn == null) {
			String fieldName = refField.getName();
			if("attachments".equals(fieldName)) {
				toReturn = "ACCOUNTID";
			}else if("subaccounts".equals(fieldName)) {
				toReturn = "ACCOUNTID";
			}else if("site".equals(fieldName)) {
				toReturn = "SITEID";
			}
		}
		return toReturn;
	}

	@Override
	public void applyEntityScope(SelectQuery query) {
		// Adds account-specific scope after the base scope: a PortalAccounts join for SCP global
		// attachments, exclusion of the MSP organization from SCP list views, the active or
		// inactive filter, and the MSP EntityInstanceAssociation join when linked entities are
		// requested.
		super.applyEntityScope(query);

		// Runs only on SCP with MDH set up and when PortalAccounts is not already in the query, so
		// this join is never added twice. The URI supplies the account ID, either from an
		// attachment under an account parent or from an account upload.
		if ((ServiceDeskUtil.isSCPLicense() && MDHSettings.getInstance().isMDHSetup()) && !query.getTableList().contains(Table.getTable("PortalAccounts"))) {
			URIParseResult uri = APIContext.getURIContext();
			if (uri != null) {
				if ("attachment".equalsIgnoreCase(uri.entity.getName())) {
					NavigationInfo navInfo = uri.navigationInfo;
					if ("account".equalsIgnoreCase(navInfo.getParentEntity().getName())) {
						Long accId = navInfo.getParentId();
						addPortalAccountsJoinForGlobalAttachmentsCase(query, accId);
					}
				} else if ("account".equalsIgnoreCase(uri.entity.getName())) {
					String operationName = uri.convenienceOperationName;
					if ("upload".equalsIgnoreCase(operationName)) {
						Long accId = uri.entityId;
						addPortalAccountsJoinForGlobalAttachmentsCase(query, accId);
					}
				}
			}
		}

		boolean showActive = true;
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null) {
			Map<String, String[]> params = apiRequest.inputData.getParams();
			if (ServiceDeskUtil.isSCPLicense() && params != null && params.containsKey("for")) {
				// Only the first value is used when "for" appears more than once.
				String forStr = params.get("for")[0];
				if ("listview".equalsIgnoreCase(forStr)) {
					Criteria criteria = query.getCriteria();
					// SCP list views exclude the MSP organization account, merged with any
					// existing criteria.
					Criteria orgAccCrit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), AccountUtil.getInstance().getMSPOrganization(), Criteria.NOT_EQUAL);
					criteria = APIFrameworkUtil.mergeCriteria(criteria, orgAccCrit);
					query.setCriteria(criteria);
				}
			}
			
			if (params != null && params.containsKey("filter")) {
				String filterStr = params.get("filter")[0];
	
				// filter=inactive or filter=archived, in any case, switches the later criteria to
				// inactive accounts; any other filter keeps active ones.
				if ("inactive".equalsIgnoreCase(filterStr) || "archived".equalsIgnoreCase(filterStr)) {
					showActive = false;
				}
			}
		}
		
		List<Table> tables = query.getTableList();
		// The active criteria is added only when the table it relies on is in the query:
		// AccountStatus under MSP, or PortalAccounts under SCP for entities other than subaccount.
		if ((ServiceDeskUtil.isMSPLicense() && tables.contains(Table.getTable("AccountStatus"))) 
				|| (ServiceDeskUtil.isSCPLicense() && (!"subaccount".equals(entity.getName())) && tables.contains(Table.getTable("PortalAccounts")))) {
			AccountUtil.getInstance().appendAccountActiveCriteriaInSQL(showActive, query);
		}
		
		// Under MSP, the EntityInstanceAssociation join is added only when the list view defines
		// that table and the list input asks for a linked entity. Exceptions here are caught, so
		// the list still runs without the join.
		if ((ServiceDeskUtil.isMSPLicense() && apiRequest != null) && (entity.getAllTablesForListView().contains("EntityInstanceAssociation"))) {
			Field idField = entity.getIdentifierField();
			try {
				ListInfo input = apiRequest.inputData != null ? apiRequest.inputData.getListInfo() : null;
				// isLinkedEntityInInput receives null when the request has no input data.
				if (CMDBApiUtil.getInstance().isLinkedEntityInInput(input)) {
					CMDBApiUtil.getInstance().addEntityInstanceAssociationJoinToBaseQuery(query, "account", idField.getTableName(), idField.getColumnName());
					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
				}
			} catch (Exception e) {
			}
			
		}

	}

	/**
	 * Left-joins PortalAccounts on ORG_ID = ACCOUNTID only for an account ID that is not a key of
	 * getAllAccounts(false); a null ID adds nothing. Errors are logged and the query is left
	 * without the join.
	 */
	private void addPortalAccountsJoinForGlobalAttachmentsCase(SelectQuery query, Long accId) {
		try {
			if (accId != null && !AccountUtil.getInstance().getAllAccounts(false).containsKey(accId)) {
				query.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[] { "ORG_ID" }, new String[] { "ACCOUNTID" }, Join.LEFT_JOIN));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Handles two input shapes. With an "account" object whose name is unknown to getMSPAccountId
	 * but matches an account across portals, it updates that account through the update API with
	 * copy_to_portal set. With "accountIds" and "portalId", it copies the listed accounts to that
	 * portal. Failures inside either call become failure messages in the response rather than
	 * exceptions, and any other input runs the normal API call.
	 */
	private APIResult handleForCopyToPortal(APIRequest apiRequest) throws Exception {

		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("account");
		EntityMessages em = new EntityMessages();

		Long newAccId = null;
		JSONObject copyToPortalInputJson = apiRequest.inputData.getInputJSON();

		if (copyToPortalInputJson.has("account")) {
			JSONObject inputJson = copyToPortalInputJson.getJSONObject("account");
			String newAccName = inputJson.getString("name");
			// The cross-portal lookup uses the lower-cased name, so "Acme" is searched as "acme",
			// and it runs only when getMSPAccountId returns null for the name.
			if (AccountUtil.getInstance().getMSPAccountId(newAccName) == null) {
				newAccId = AccountUtil.getInstance().getAccountIdAcrossPortalInLowerCase(newAccName.toLowerCase());
			}

			if (newAccId != null) {
				// copy_to_portal is removed from the input body; the update receives the flag only
				// through transObj.
				inputJson.remove("copy_to_portal");

				HashMap transObj = new HashMap();
				transObj.put("copy_to_portal", true);

				try {
					APIRequest req = SDPAPIUtil.invokeUpdateAPI("account", newAccId, apiRequest.reqPath, inputJson, apiRequest.userId, false, false, true, false, transObj, false, true);
					er.setData(req.er.getResultJSON(EntityOperation.UPDATE));
					er.addMessages(req.er.getMessages());
				} catch (Exception e) {
					em.addFailure(e);
					er.addMessages(em);
				}

				return new APIResult(er);
			}
		} else if (copyToPortalInputJson.has("accountIds") && copyToPortalInputJson.has("portalId")) {
			Long portalId = copyToPortalInputJson.getLong("portalId");
			JSONArray accountIds = copyToPortalInputJson.getJSONArray("accountIds");
			// An empty accountIds array, like a name with no cross-portal match, falls through to
			// the normal API call below.
			if (!accountIds.isEmpty()) {
				ArrayList<String> accList = new ArrayList<>();
				for (int i = 0; i < accountIds.length(); i++) {
					// getLong accepts numbers or numeric strings; each ID is turned into a string
					// because copyAccToPortals takes a String array.
					accList.add(String.valueOf(accountIds.getLong(i)));
				}
				try {
					AccountUtil.getInstance().copyAccToPortals(accList.toArray(new String[] {}), portalId);
					em.addLocalizedSuccessMessage("sdp.msp.accountAssociation.success");
					er.addMessages(em);
				} catch (Exception e) {
					em.addFailure(e);
					er.addMessages(em);
				}
				return new APIResult(er);
			}
		}

		// Clearing the convenience name and calling super.handleAPICall bypasses this class's
		// override, so the request is not named "copy_to_portal" again; the result is then read
		// from apiRequest.result.
		apiRequest.convenienceOperationName = null;
		super.handleAPICall(apiRequest);

		return apiRequest.result;
	}
	@Override
	public void handleAPICall(APIRequest request) throws Exception {

		// Names SCP copy-to-portal adds before the base runs. For adds and updates, it turns a
		// non-empty "globalAttIdList" in the bean into a Set<Long> transient value; duplicates
		// collapse, so [5, "5", 7] becomes {5, 7}.
		if (isCopyToPortalCall(request)) {
			request.convenienceOperationName = "copy_to_portal";
		}

		if (request != null && (request.operation == EntityOperation.ADD || request.operation == EntityOperation.UPDATE) && request.inputData != null && request.inputData.getBeanObjectInInput() != null) {

			if (request.inputData.getBeanObjectInInput().has("globalAttIdList")) {
				JSONArray globalAttIdList = request.inputData.getBeanObjectInInput().getJSONArray("globalAttIdList");

				if (!globalAttIdList.isEmpty()) {
					Set<Long> globalAttIds = new HashSet<>(globalAttIdList.length());
					for (Object globalId : globalAttIdList) {
						globalAttIds.add(Long.valueOf(globalId.toString()));
					}
					request.setTransientValue("globalAttIdList", globalAttIds);
				}
			}
		}
		super.handleAPICall(request);
	}

	/**
	 * True only for an SCP license with MDH set up, the account entity, an ADD, and input shaped
	 * like {"account": {..., "copy_to_portal": true}}; a null or missing flag gives false.
	 */
	private boolean isCopyToPortalCall(APIRequest apiRequest) throws Exception {
		if (!ServiceDeskUtil.isSCPLicense()) {
			return false;
		}
		if (!MDHSettings.getInstance().isMDHSetup()) {
			return false;
		}

		if (!"account".equalsIgnoreCase(apiRequest.entity.getName())) {
			return false;
		}

		if (apiRequest.operation != EntityOperation.ADD) {
			return false;
		}

		JSONObject inputJson = apiRequest.inputData.getInputJSON();
		if (inputJson == null || inputJson.equals(JSONObject.NULL) || !inputJson.has("account")) {
			return false;
		} else {
			inputJson = inputJson.getJSONObject("account");
		}

		if (inputJson.has("copy_to_portal") && !inputJson.isNull("copy_to_portal") && inputJson.getBoolean("copy_to_portal")) {
			return true;
		}

		return false;
	}


	/*********************** To handle list operation start ****************************/


	@Override
	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
		
		
		// Sets the required fields from AccountAPIUtil's choice: id and name only, or the
		// configured fields plus id and name. Outside SCP, asking for any ci_accountci_fields
		// field also adds ciid, flags it through the "removeCiid" transient value, and rebuilds
		// the request's InputData from the list info. MSP inactive or archived filters set
		// BypassAccInactive only for the base call.
		String fieldsToShow = AccountAPIUtil.getInstance().getFieldsToShow(apiRequest);

		if ("IdAndName".equals(fieldsToShow)) {
			List<String> fieldRequired = new ArrayList<String>();
			fieldRequired.add("id");
			fieldRequired.add("name");
			input.setFieldsRequired(fieldRequired);
		} else if ("confFields".equals(fieldsToShow)) {
			
			List<String> fieldsRequired = new ArrayList<>(AccountUtil.getInstance().getConfiguredAccFieldsForAPI());
			fieldsRequired.add("id");
			fieldsRequired.add("name");
			input.setFieldsRequired(fieldsRequired);
		}
		
		if(!ServiceDeskUtil.isSCPLicense()) {
			// ciid is added when CI fields are requested
			List<String> fieldsRequired =input.getRequiredFields();
			// For example, [name, ci_accountci_fields.x] without ciid becomes [name,
			// ci_accountci_fields.x, ciid].
			if(fieldsRequired != null && !fieldsRequired.contains("ciid")) {
				boolean addCiid = false;
				boolean modifyFieldsReq = false;
				for(String fieldReq : fieldsRequired) {
					if(fieldReq.startsWith("ci_accountci_fields")) {
						addCiid = true;
						break;
					}
				}
				if(addCiid) {
					fieldsRequired.add("ciid");
					apiRequest.setTransientValue("removeCiid", true);
					modifyFieldsReq = true;
				}
				
				
				if(modifyFieldsReq) {
					input.setFieldsRequired(fieldsRequired);
					apiRequest.inputData.setListInfo(input);
					JSONObject tempListInfoObject = apiRequest.inputData.getListInfoJSON() == null ? new JSONObject() : apiRequest.inputData.getListInfoJSON(); 
					tempListInfoObject.put("fields_required", fieldsRequired);
					// Later steps on this request read the new InputData built from the updated
					// list info JSON.
					apiRequest.inputData = new InputData(apiRequest.entity, tempListInfoObject);
				}
			}
		}
		
		boolean showActive = true;
		// Only MSP reads the filter here; on SCP this method never sets the flag.
		if (ServiceDeskUtil.isMSPLicense() && apiRequest != null && apiRequest.inputData!=null && apiRequest.inputData.getParams()!=null) {
			Map<String, String[]> params = apiRequest.inputData.getParams();

			if (params != null && params.containsKey("filter")) {
				String filterStr = params.get("filter")[0];

				if ("inactive".equalsIgnoreCase(filterStr) || "archived".equalsIgnoreCase(filterStr)) {
					showActive = false;
				}
			}
		}
		
		// The flag is removed in finally, so it never outlives the base call, even when that call
		// throws.
		if(!showActive) {
			MDHThreadLocal.setAdditionalInfo("BypassAccInactive", true);
		}
		
		ListResponse resp;
		try {
			resp = super.getList(input, apiRequest);
		}
		finally{
			MDHThreadLocal.removeAdditionalInfo("BypassAccInactive");
		}

		return resp;
	}


	/*********************** To handle list operation end ****************************/

	@Override
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		// For a technician's associated_accounts, the allowed set is the active accounts among
		// those in the input, each taken by id or else by name; other cases use the base criteria.
		// On SCP, the MSP organization is then excluded unless ContactSearch is "all" or the
		// current portal has organization contacts.
		Criteria crit = null;
		if("technician".equals(referringEntity.getName()) && "associated_accounts".equals(referringField.getName()) && thisEntityData != null) {
			crit = AccountUtil.getInstance().getAccountActiveCriteria(true);
			ArrayList<Long> accountIds = new ArrayList<Long>();
			for (int i = 0; i < thisEntityData.length(); i++) {
				// An entry without "id" is resolved by name, and a name that finds nothing adds
				// null to the list.
				Long accId = thisEntityData.getJSONObject(i).has("id") ? thisEntityData.getJSONObject(i).getLong("id"):AccountUtil.getInstance().getMSPAccountId(thisEntityData.getJSONObject(i).optString("name", null));
				accountIds.add(accId);
			}
			crit = crit.and(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountIds.toArray(new Long[0]), Criteria.IN));
		} else {
			crit = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);
		}
		if (ServiceDeskUtil.isSCPLicense()) {
			boolean showOrgAccount = false;
			// ContactSearch "all", in any case, keeps the MSP organization account available.
			String contactSearch = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequesterFeatures", "ContactSearch");
			if ((contactSearch != null) && contactSearch.equalsIgnoreCase("all")) {
				showOrgAccount = true;
			}
			boolean orgUsersExists = UserAPIUtil.getInstance().isOrgContactExistInThreadLocalPortal();
			if (!orgUsersExists && !showOrgAccount) {
				Criteria orgCrit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), AccountUtil.getInstance().getMSPOrganization(), Criteria.NOT_EQUAL);
				if (crit != null) {
					crit = crit.and(orgCrit);
				} else {
					crit = orgCrit;
				}
			}
		}
		return crit;
	}

	@Override
	protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
	    // Under MSP, for users other than the system user and SDAdmin, adds a second condition on
	    // the same column as the base criteria that limits it to the user's read-only accounts;
	    // for example, column = 10 becomes column = 10 AND column IN (user accounts). Without a
	    // request or base criteria, the query is returned as built.
	    SelectQuery query = super.getSelectQueryForCollectionField(field, id);
	    APIRequest apiRequest = APIContext.getAPIRequest();
	    if (apiRequest == null) {
	    	return query;
	    }
	    Criteria parentCrit = query.getCriteria();
	    if (ServiceDeskUtil.isMSPLicense() && !ServiceDeskUtil.getInstance().isSystemUserInAPI() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId) && parentCrit != null) {
	    	Set<String> userAcc = AccountUtil.getInstance().getUserAccounts_ReadOnly(apiRequest.userId);
	    	Criteria accCrit = new Criteria(parentCrit.getColumn(), userAcc.toArray(), Criteria.IN);
			parentCrit = parentCrit.and(accCrit);
			query.setCriteria(parentCrit);
	    }
	    return query;
	}

	/**
	 * Builds the list-view base query from every list-view table except EntityInstanceAssociation,
	 * which applyEntityScope joins under MSP when needed. Under MSP it also inner-joins
	 * AccountStatus on PortalAccounts.STATUSID = ID, which puts AccountStatus in the query for the
	 * active criteria in applyEntityScope and drops rows with no matching status.
	 */
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {

		List listViewTables = new ArrayList<>();
		listViewTables.addAll(entity.getAllTablesForListView());
		listViewTables.removeIf(table -> "EntityInstanceAssociation".equals(table));
		SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);

		if (ServiceDeskUtil.isMSPLicense()) {
				query.addJoin(new Join("PortalAccounts", "AccountStatus", new String[] { "STATUSID" }, new String[] { "ID" }, Join.INNER_JOIN));
		}

		return query;
	}

	@Override
	public Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
		// When an SCP solution refers to accounts, joins accounts through topic group mappings to
		// solutions. An account is accepted if it maps to this solution or has topic group -1;
		// other referrers use the base criteria.
		if (ServiceDeskUtil.isSCPLicense() && referringEntity != null && "solution".equalsIgnoreCase(referringEntity.getName())) {
			// The inner join means accounts with no TopicGroupAccountMapping row are never
			// returned in this case.
			sq.addJoin(new Join("AccountDefinition", "TopicGroupAccountMapping", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
			sq.addJoin(new Join("TopicGroupAccountMapping", "TopicGroupMapping", new String[]{"TOPICGROUPID"}, new String[]{"TOPICGROUPID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("TopicGroupMapping", "Solution", new String[]{"TOPICID"}, new String[]{"TOPICID"}, Join.LEFT_JOIN));

			Criteria crit = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), referringEntityId, Criteria.EQUAL);
			// The OR keeps accounts whose topic group is -1 even when the solution joins find no
			// match.
			crit = crit.or(new Criteria(Column.getColumn("TopicGroupAccountMapping", "TOPICGROUPID"), -1, Criteria.EQUAL));
			return crit;
		}
		return super.getCriteriaForRelationship(sq, referringEntity, referringEntityId, referringField);
	}

	@Override
	protected Range getRange(ListInfo input, boolean oneExtraRow) {
		// For associated_accounts under a Solution parent, the range is Range(0, 0);
		// addSelectColumnsToSelectQuery limits the same case to id and name.
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null) {
			String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
			if ("Solution".equalsIgnoreCase(parentEntity) && apiRequest.navigationInfo.getRefField() != null) {
				String refField = apiRequest.navigationInfo.getRefField().getName();
				if ("associated_accounts".equalsIgnoreCase(refField)) {
					return new Range(0, 0);
				}
			}
		}
		return super.getRange(input, oneExtraRow);
	}

	@Override
	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
	    // On SCP with MDH set up and a current helpdesk, limits PortalAccounts rows to that
	    // helpdesk, ANDed with any existing criteria; subaccount lists and queries without
	    // PortalAccounts are left as they are.
	    SelectQuery sq = super.modifyListQuery(input, query, apiRequest);
	    if (ServiceDeskUtil.isSCPLicense() && MDHSettings.getInstance().isMDHSetup() && MDHThreadLocal.getHelpdesk() != null) {
	     	if (query.getTableList().contains(Table.getTable("PortalAccounts")) && !"subaccount".equalsIgnoreCase(apiRequest.entity.getName())) {
	     		Criteria portalCriteria = new Criteria(Column.getColumn("PortalAccounts", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), Criteria.EQUAL);
		     	Criteria criteria = sq.getCriteria();
		    	if (criteria != null) {
			    	criteria = criteria.and(portalCriteria);
		    	} else {
			    	criteria = portalCriteria;
		    	}
		    	sq.setCriteria(criteria);
	     	}
	    }
	    return sq;
	}

	/*********************** For partial override start ****************************/

    public EntityBeanObject getPartialData(Long id) throws Exception {
		
		// Returns a copy of the cached partial bean for the account, building and caching it from
		// the entity DataObject when it is missing. Users other than the system user and SDAdmin
		// get null for accounts outside their read-only set, checked before the cache. Null is
		// also returned when the DataObject lacks AccountDefinition or the entity has no partial
		// fields.
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		// Without a request, the user comes from ServiceDeskUtil, so the access check also applies
		// outside an API call.
		Long userId = apiRequest !=null ? apiRequest.userId: ServiceDeskUtil.getInstance().getUserId();
		
		if(userId!=null && !userId.equals(ServiceDeskUtil.getInstance().getSystemUser()) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
			//User specific read only
			Set userAcc = AccountUtil.getInstance().getUserAccounts_ReadOnly(userId,false);
			if(!userAcc.contains(id))
			{
				logger.log(Level.INFO, "user : {0} does not have access to account {1} in account getPartialData" , new Object[]{userId , id});
				return null;
			}
		
		}
		
		
		// The cache key is the entity's key plus "_MAP", and the account ID is the entry key.
		String LRUCacheKey = entity.getCacheKey() + "_MAP";
		EntityBeanObject beanObj = (EntityBeanObject) CacheUtil.getFromLRUCache(LRUCacheKey, id);

		// A cached entry counts as missing when it is null, JSON null, empty or has no "id", so
		// incomplete entries are rebuilt.
		if (beanObj == null || beanObj == JSONObject.NULL || beanObj.isEmpty() || !beanObj.has("id")) {
			
			logger.log(Level.INFO, "beanObj is empty constructing account getPartialData : {0} || LRUCacheKey : {1}", new Object[]{id, LRUCacheKey});
			DataObject dataObject = getEntityDO(id);	
			if (dataObject == null || dataObject.isEmpty() || !dataObject.containsTable("AccountDefinition")) {
				logger.log(Level.SEVERE, "DataObject is empty in account getPartialData. Returning null");
				logger.log(Level.INFO, "dataObject in account getPartialData {0}", dataObject);
				return null;
			}

			List<Field> partialFields = EntityFields.getPartialFields(entity);
			if(partialFields.isEmpty()) {
				logger.log(Level.INFO, "partial fields in account getPartialData is empty");
				return null;
			}
			beanObj = entity.getNewBeanObject();
			beanObj.setPartialObject(true);
			for(Field field : partialFields) {
				// Dummy-column fields have no column to read and are skipped; fields whose table
				// is missing are logged and left out of the bean.
				if (field.isDummyColumn()) {
					continue;
				}
				if (dataObject.containsTable(field.getTableName())) {
					Object value = dataObject.getFirstValue(field.getTableName(), field.getColumnName());
					putInPartialObject(beanObj, field.getName(), value);
				} else {
					logger.log(Level.INFO, "fields not present in dataObject in account getPartialData {0}", field.getName());
					logger.log(Level.INFO, "dataobject in account getPartialData {0}", dataObject);
				}
			}
			CacheUtil.addToLRUCache(LRUCacheKey, id, beanObj, entity.getAllTables());
			
		}
		logger.log(Level.INFO, "beanObj in account getPartialData for id {0} : {1}", new Object[]{id, beanObj});
		// Callers get beanObj.clone() rather than the cached instance.
		return (EntityBeanObject) beanObj.clone();
    }
	
	/*********************** For partial override end ****************************/
	/*********************** For history operation start **********************************/
	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
		
		// Replaces the "operation" string with an object holding the name and its localized
		// display name, then adds diff entries. Merge rows from AccountHistory get the row
		// description as the current value, and SCP web-client subaccount_ operations get the
		// subaccount's name. The base transform runs last on the modified JSON.
		String operationName = null;
		
		if(historyJson != null && historyJson != JSONObject.NULL && historyJson.has("operation")) {
			operationName = historyJson.getString("operation");
		}
		
		if(operationName != null && !operationName.isEmpty()) {
			
			JSONObject operationJSON = new JSONObject();
			operationJSON.put("name", operationName);
			String operationDisplayName = getOperationDisplayName(operationName);
			operationJSON.put("display_name", operationDisplayName);
			historyJson.put("operation", operationJSON);
			
			if("merge".equals(operationName)) {
				// Only rows from AccountHistory get this synthetic diff; merge rows from other
				// tables keep their own diff.
				if (rowData != null && "AccountHistory".equals(rowData.getTableName())) {
					// For merge, the history row's description is shown as the diff value
					
					JSONArray diffArr = new JSONArray();
					
					JSONObject diffObj = new JSONObject();
					diffObj.put("field", JSONObject.NULL);
					diffObj.put("previous_value", JSONObject.NULL);
					diffObj.put("current_value", rowData.get("DESCRIPTION"));
					diffObj.put("filter_entity", JSONObject.NULL);
					diffArr.put(diffObj);
							
					historyJson.put("diff", diffArr);
				}	
			}
			// Operation names starting with subaccount_ come from fillHistoryRow's renaming of
			// attachment operations, among others.
			if (ServiceDeskUtil.isSCPLicense() && rowData != null && operationName.startsWith("subaccount_")) {
				
				APIRequest apiRequest = APIContext.getAPIRequest();
				if (apiRequest != null && apiRequest.isFromWebClient()) {
					
					Long subAccId = rowData.getLong("SUBACCOUNTID");
					if (subAccId != null) {
						
						// getJSONArray throws when the history JSON has no "diff" array, so these
						// rows need one already.
						JSONArray diffArr = historyJson.getJSONArray("diff");
						
						boolean subAccNameFieldUpdated = false;
						
						if (!subAccNameFieldUpdated) {
							JSONObject diffObj = new JSONObject();
							
							JSONObject fieldObj = new JSONObject();
							fieldObj.put("display_name", SDPAPIUtil.getI18NString("scp.account.subaccount"));
							fieldObj.put("name", "name");
							diffObj.put("field", fieldObj);
							diffObj.put("previous_value", JSONObject.NULL);
							String subAccName = AccountUtil.getInstance().getSubAccountName(subAccId);
							diffObj.put("current_value", subAccName);
							diffObj.put("filter_entity", JSONObject.NULL);
							diffArr.put(diffObj);
									
							historyJson.put("diff", diffArr);
						}
					}
				}
			}
			
		}
		
		return super.transformHistoryJson(historyJson, rowData);
	}

	/**
	 * Looks up the i18n keys for the operation. Two keys [k1, k2] give the k1 message with k2's
	 * text as its argument, and one key gives that message. No entry, or any other count, gives
	 * the raw operation name.
	 */
	private String getOperationDisplayName(String operation) {
		List<String> i18nArray = AccountConstants.HISTORY_OPERATIONS_I18N_MAP.getOrDefault(operation, Collections.emptyList());
		if(i18nArray.size() == 2) {
			return SDPAPIUtil.getI18NString(i18nArray.get(0), new String[] {SDPAPIUtil.getI18NString(i18nArray.get(1))});
		} else if(i18nArray.size() == 1) {
			return SDPAPIUtil.getI18NString(i18nArray.get(0));
		} else {
			return operation; // falls back to the operation name
		}
	}
	
	@Override
	protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {

		// Returns null instead of the base transform for timestamp diffs, and for
		// show_to_requester diffs when IS_REQUESTERS_ADVISORY_ENABLED is false.
		if (fieldOrColumnName.equals("lastupdatedtime") || fieldOrColumnName.equals("LASTUPDATEDTIME")) {
			return null;
		}
		if(!FeatureConfigurator.IS_REQUESTERS_ADVISORY_ENABLED && (fieldOrColumnName.equals("show_to_requester")||fieldOrColumnName.equals("SHOWTOREQUESTER"))) {
			return null;
		}

		return super.transformHistoryDiffRow(rowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
	}

	@Override
	protected String getImagesFieldName(APIRequest apiRequest, Field field) throws Exception {
		// log_logo maps to log_image and head_logo to head_image; other fields, and a null field,
		// use the base name.
		if(field != null) {
			if ("log_logo".equals(field.getName())) {
				return "log_image";
			} else if ("head_logo".equals(field.getName())) {
				return "head_image";
			}
		}
		return super.getImagesFieldName(apiRequest, field);
	}
	
	/**
	 * Removes integration_key_entity from the inherited historyColumns map itself on each call, so
	 * the key stays gone for every later reader of that map.
	 */
	protected Map<String, String> getHistoryColumns() {
		historyColumns.remove("integration_key_entity");
		return historyColumns;
	}

	/**
	 * Records the account as a recent item for the user, with its name as title and no image; for
	 * example, ID 42 gives the URL "ui/accounts/42".
	 */
	public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
		
		Long entityId = apiRequest.entityId;
		String title = ebo.getString("name");
		String module = "Account";
		String image = null;
		String url = "ui/accounts/" + apiRequest.entityId.toString();
		
		ServiceDeskUtil.getInstance().updateRecentItems(entityId, module, apiRequest.userId, url, title, image);	
		
	}
	
	@Override
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
		// For SCP subaccounts, the diff is computed from a fresh bean holding only the name, so
		// other fields of the partial object do not enter the history.
		if (ServiceDeskUtil.isSCPLicense() && childEntity != null && "subaccount".equals(childEntity.getName())) {
			EntityBeanObject newPartialObj = EntityBeanObject.getNewBeanObject(childEntity);
			newPartialObj.put("name", partialObj.getString("name"));
			return super.getHistoryDiffValuesForChildOperation(childEntity, newPartialObj, childDO);
		}
		return super.getHistoryDiffValuesForChildOperation(childEntity, partialObj, childDO);
	}
	
	@Override
	protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// For subaccount children, lastupdatedtime diffs in either case are filtered into a new
		// list before the base records history, leaving the caller's list unchanged.
		if (childEntity != null && childEntity.getName().equals("subaccount")) {
			List<FieldDiff> newDifferingValues = new ArrayList<FieldDiff>();
			for (FieldDiff fd : differingValues) {
				if (!(fd.getFieldOrColName().equals("lastupdatedtime") || fd.getFieldOrColName().equals("LASTUPDATEDTIME"))) {
					newDifferingValues.add(fd);
				}
			}
			differingValues = newDifferingValues;
		}
		super.addHistoryForChildUpdate(parentId, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
	}
	
	@Override
	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		
		// On SCP, when the map has a subaccount entry, attachment add and delete operations get a
		// subaccount_ prefix before the base fills the row. Afterwards, the row's ORG_ID and
		// SUBACCOUNTID are set when both IDs are present.
		boolean isForSubAccount = ServiceDeskUtil.isSCPLicense() && entityIDMap != null && entityIDMap.containsKey("subaccount");
		if (isForSubAccount) {
			
			if ("attachment_delete".equals(operation)) {
				operation = "subaccount_attachment_delete";
			}
			
			if ("attachment_add".equals(operation)) {
				operation = "subaccount_attachment_add";
			}
		}
		
		super.fillHistoryRow(r, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
		
		if (isForSubAccount) {
		
			Long subAccId = entityIDMap.get("subaccount");
			Long accId = entityIDMap.get("account");
			
			if (subAccId != null && accId != null) {
				r.set("ORG_ID", accId);
				r.set("SUBACCOUNTID", subAccId);
			}
		}
	}
	
	/************************** History end ******************************/
	
	@Override
	protected long getTotalCount(SelectQuery sq, Column pkcol) throws SDPAPIException {
		// Applies the same MSP filter rule as getList, so the count includes inactive or archived
		// accounts whenever the list does. The BypassAccInactive flag is set only for the base
		// count and removed in finally.
		boolean showActive = true;
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		if (ServiceDeskUtil.isMSPLicense() && apiRequest != null && apiRequest.inputData!=null && apiRequest.inputData.getParams()!=null) {
			Map<String, String[]> params = apiRequest.inputData.getParams();

			if (params != null && params.containsKey("filter")) {
				String filterStr = params.get("filter")[0];

				if ("inactive".equalsIgnoreCase(filterStr) || "archived".equalsIgnoreCase(filterStr)) {
					showActive = false;
				}
			}
		}
		
		if(!showActive) {
			MDHThreadLocal.setAdditionalInfo("BypassAccInactive", true);
		}
		 
		long count = 0L;
		try{
			count = super.getTotalCount(sq, pkcol);
		}finally {
			MDHThreadLocal.removeAdditionalInfo("BypassAccInactive");
		}
		
		return count;
	}
	
	@Override
	protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {
		
		// After the base handles HTML content, an ADD also runs AccountAPIUtil's post-add
		// operations with the DataObject and entity JSON.
		super.handleHTMLContent(entityJSON, dobj, apiRequest, fieldDiff);
		
		if (apiRequest != null && apiRequest.operation == EntityOperation.ADD) {
			AccountAPIUtil.getInstance().handlePostAccountAddOperations(dobj, apiRequest, entityJSON);
		}
		
		
	}
	
}
