/* Stand-in for the v3 API framework host: the base handler with the list, get, add, edit, delete, metainfo and history flows. */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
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
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultEntityHandler {
	protected Entity entity;
	protected Map<String, String> historyColumns = new LinkedHashMap<>();

	public DefaultEntityHandler(Entity entity) {
		this.entity = entity;
		for (Field f : entity.getFields()) {
			if (!f.isDummyColumn() && !f.isUDFHolder() && !f.isReadOnly()) {
				historyColumns.put(f.getName(), f.getColumnName());
			}
		}
	}

	public void handleAPICall(APIRequest apiRequest) throws Exception {
		apiRequest.result = handleOperation(apiRequest);
	}

	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		if (apiRequest.uri.metainfo) {
			return result("metainfo", getMetaInfoFor(apiRequest));
		}
		if (apiRequest.uri.history) {
			return result("history", getHistory(apiRequest));
		}
		if ("upload".equals(apiRequest.convenienceOperationName)) {
			return result("attachment", upload(apiRequest));
		}
		if (apiRequest.convenienceOperationName != null) {
			throw new SDPAPIException(4000);
		}
		switch (apiRequest.operation) {
		case ADD:
			return result(entity.getName(), add(apiRequest));
		case UPDATE:
			return result(entity.getName(), edit(apiRequest));
		case DELETE:
			delete(apiRequest);
			return result(entity.getName(), null);
		default:
			if (apiRequest.entityId != null) {
				return result(entity.getName(), get(apiRequest));
			}
			authorize(apiRequest, EntityOperation.GET, null);
			ListResponse list = getList(apiRequest.inputData.getListInfo(), apiRequest);
			APIResult res = result(entity.getPluralName(), list.data);
			res.er.put("list_info", list.listInfo);
			return res;
		}
	}

	private APIResult result(String name, Object data) {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name);
		er.setData(data);
		return new APIResult(er);
	}

	private void authorize(APIRequest apiRequest, EntityOperation operation, EntityBeanObject bean) throws Exception {
		apiRequest.authInfo = new AuthInfo(apiRequest.entity, operation);
		if (operation == EntityOperation.UPDATE) {
			apiRequest.authInfo.oldBean = bean;
		}
		String roles = apiRequest.convenienceOperationName != null ? apiRequest.convenienceOperationName : operation.name().toLowerCase();
		if (!isAuthorized(apiRequest.authInfo, entity.getRoles(roles), bean, apiRequest)) {
			throw new SDPAPIException(4002);
		}
	}

	/** True when the user holds one of the roles (or none are defined). */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		for (Object role : definedRoles) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole(role.toString(), apiRequest.userId)) {
				return true;
			}
		}
		return definedRoles.isEmpty();
	}

	/* ---------------- get ---------------- */

	private EntityBeanObject get(APIRequest apiRequest) throws Exception {
		EntityBeanObject bean = getBean(apiRequest.entityId, apiRequest);
		authorize(apiRequest, EntityOperation.GET, bean);
		handleRecentItem(apiRequest, bean);
		return bean;
	}

	private EntityBeanObject getBean(Long id, APIRequest apiRequest) throws Exception {
		DataObject dObj = isValidEntity(new Long[]{id}) ? getEntityDO(id) : null;
		if (dObj == null || !dObj.containsTable(entity.getIdentifierField().getTableName())) {
			throw new SDPAPIException(4000);
		}
		return convertToJSON(apiRequest, dObj);
	}

	public boolean isValidEntity(Long[] ids) throws Exception {
		Field idField = entity.getIdentifierField();
		SelectQuery query = new SelectQuery(Table.getTable(idField.getTableName()));
		query.setCriteria(new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), ids, 8));
		return DataAccess.getCount(query) == ids.length;
	}

	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		Field idField = entity.getIdentifierField();
		List<String> tables = entity.getAllTablesForGetOperation();
		boolean[] leftJoins = new boolean[tables.size()];
		Arrays.fill(leftJoins, true);
		SelectQuery query = QueryConstructor.get(tables, leftJoins, new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), id, 0));
		for (Field holder : EntityFields.getUDFHolderFields(entity)) {
			UDFValueHandler.appendTableToQuery(query, holder, true);
		}
		return query;
	}

	public DataObject getEntityDO(Long id) throws Exception {
		return DataAccess.get(getSelectQueryForEntityGet(id));
	}

	public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
	}

	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dObj) throws Exception {
		return toBean(apiRequest, dObj, new ArrayList<>(entity.getFields()));
	}

	private EntityBeanObject toBean(APIRequest apiRequest, DataObject dObj, List<Field> fields) throws Exception {
		EntityBeanObject bean = entity.getNewBeanObject();
		for (Field f : fields) {
			if (f.isUDFHolder()) {
				JSONObject udf = new JSONObject();
				for (Field u : f.getSubFields().values()) {
					udf.put(u.getName(), nullable(dObj.getFirstValue(u.getTableName(), u.getColumnName())));
				}
				bean.put(f.getName(), udf);
			} else if (!f.isDummyColumn()) {
				Object value = dObj.getFirstValue(f.getTableName(), f.getColumnName());
				if (value != null && f.getReferenceEntity() != null) {
					value = SDPMetaDataUtil.getEntity(f.getReferenceEntity()).getHandler().getPartialData(((Number) value).longValue());
				}
				bean.put(f.getName(), nullable(value));
				if ("Image".equals(f.getDisplayType())) {
					bean.put(getImagesFieldName(apiRequest, f), nullable(value));
				}
			}
		}
		return bean;
	}

	private static Object nullable(Object value) {
		return value == null ? JSONObject.NULL : value;
	}

	protected String getImagesFieldName(APIRequest apiRequest, Field field) throws Exception {
		return field.getName();
	}

	public EntityBeanObject getPartialData(Long id) throws Exception {
		DataObject dObj = getEntityDO(id);
		if (dObj.isEmpty()) {
			return null;
		}
		EntityBeanObject bean = entity.getNewBeanObject();
		bean.setPartialObject(true);
		for (Field f : EntityFields.getPartialFields(entity)) {
			putInPartialObject(bean, f.getName(), dObj.getFirstValue(f.getTableName(), f.getColumnName()));
		}
		return bean;
	}

	protected void putInPartialObject(EntityBeanObject bean, String name, Object value) {
		bean.put(name, nullable(value));
	}

	/* ---------------- list ---------------- */

	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
		NavigationInfo nav = apiRequest.navigationInfo;
		SelectQuery query;
		Criteria navCrit = null;
		if (nav != null && nav.getRefField().isCollection()) {
			query = getSelectQueryForCollectionField(nav.getRefField(), nav.getParentId());
			navCrit = query.getCriteria();
			query.setCriteria(null);
		} else {
			query = getSelectQueryWithoutSelectColumns();
		}
		applyScopingRulesForSelectQuery(query, apiRequest);
		if (nav != null && !nav.getRefField().isCollection()) {
			navCrit = getCriteriaForRelationship(query, nav.getParentEntity(), nav.getParentId(), nav.getRefField());
		}
		query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), navCrit));
		applyEntityScope(query);
		query = modifyListQuery(input, query, apiRequest);
		addSelectColumnsToSelectQuery(query, input);
		query.setRange(getRange(input, false));
		JSONArray rows = converToJSONArray(apiRequest, query, input);
		Field idField = entity.getIdentifierField();
		long total = getTotalCount(query, Column.getColumn(idField.getTableName(), idField.getColumnName()));
		JSONObject listInfo = new JSONObject().put("start_index", input.getStartIndex()).put("row_count", rows.length())
				.put("total_count", total).put("has_more_rows", input.getStartIndex() - 1 + rows.length() < total);
		return new ListResponse(rows, listInfo);
	}

	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity.getAllTablesForListView());
	}

	/** The list query of the child entity of a collection field, with the child rows of parent id. */
	protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
		List<String> tables = SDPMetaDataUtil.getEntity(field.getReferenceEntity()).getAllTablesForListView();
		SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tables);
		String column = getReferringColumnName(field);
		for (String table : tables) {
			if (DataAccess.getColumns(table).contains(column)) {
				query.setCriteria(new Criteria(Column.getColumn(table, column), id, 0));
				break;
			}
		}
		return query;
	}

	/** The column of the child rows that holds the parent's id ("ref_column" of the field), or null. */
	public String getReferringColumnName(Field refField) throws Exception {
		return refField.getJSON().optString("ref_column", null);
	}

	public Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
		return null;
	}

	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
	}

	public void applyEntityScope(SelectQuery query) {
	}

	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
		return query;
	}

	/** The fields a list shows: fields_required (or all) that the query's tables hold. */
	private List<Field> listFields(SelectQuery query, ListInfo input) {
		List<Field> fields = new ArrayList<>();
		List<String> required = input.getRequiredFields();
		for (Field f : entity.getFields()) {
			if ((required == null || required.contains(f.getName()) || f == entity.getIdentifierField())
					&& (f.isUDFHolder() || (!f.isDummyColumn() && query.getTableList().contains(Table.getTable(f.getTableName()))))) {
				fields.add(f);
			}
		}
		return fields;
	}

	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		for (Field f : listFields(query, input)) {
			if (f.isUDFHolder()) {
				UDFValueHandler.appendTableToQuery(query, f, true);
			} else {
				query.addSelectColumn(Column.getColumn(f.getTableName(), f.getColumnName()));
			}
		}
	}

	protected Range getRange(ListInfo input, boolean oneExtraRow) {
		return new Range(input.getStartIndex(), input.getRowCount() + (oneExtraRow ? 1 : 0));
	}

	/** Reads the page's ids, then each row with its joined rows. */
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		Field idField = entity.getIdentifierField();
		List<Field> fields = listFields(query, listInfo);
		Criteria criteria = query.getCriteria();
		Range range = query.getRange();
		JSONArray rows = new JSONArray();
		Iterator it = DataAccess.get(query).getRows(idField.getTableName());
		query.setRange(null);
		while (it.hasNext()) {
			Object id = ((Row) it.next()).get(idField.getColumnName());
			query.setCriteria(APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), id, 0)));
			EntityBeanObject bean = toBean(apiRequest, DataAccess.get(query), fields);
			if (apiRequest.getTransientValue("removeCiid") != null) {
				bean.remove("ciid");
			}
			rows.put(bean);
		}
		query.setCriteria(criteria);
		query.setRange(range);
		return rows;
	}

	protected long getTotalCount(SelectQuery sq, Column pkcol) throws SDPAPIException {
		try {
			return DataAccess.getCount(sq);
		} catch (DataAccessException e) {
			throw new SDPAPIException(4004);
		}
	}

	/* ---------------- add, edit, delete ---------------- */

	private EntityBeanObject add(APIRequest apiRequest) throws Exception {
		authorize(apiRequest, EntityOperation.ADD, null);
		DataObject dObj = convertToDO(apiRequest);
		DataAccess.add(dObj);
		Field idField = entity.getIdentifierField();
		Long id = ((Number) dObj.getFirstValue(idField.getTableName(), idField.getColumnName())).longValue();
		EntityBeanObject bean = convertToJSON(apiRequest, dObj);
		handleHTMLContent(bean, dObj, apiRequest, null);
		writeHistory(apiRequest, "add", id, dObj, bean, null);
		return bean;
	}

	/** Rows of the entity's add_tables, the input's fields and collections, keyed by a new id. */
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		EntityBeanObject input = input(apiRequest);
		for (Field f : entity.getFields()) {
			if (f.getJSON().optBoolean("mandatory") && input.optString(f.getName()).isBlank()) {
				throw new SDPAPIException(4001, f.getName());
			}
		}
		Field idField = entity.getIdentifierField();
		Row idRow = new Row(idField.getTableName());
		Object id = newId(idRow);
		DataObject dObj = new DataObject();
		for (Object table : entity.getJSON().getJSONArray("add_tables")) {
			row(dObj, table.toString(), id);
		}
		writeFields(apiRequest, input, dObj, id);
		NavigationInfo nav = apiRequest.navigationInfo;
		if (nav != null && nav.getRefField().isCollection()) {
			String column = getReferringColumnName(nav.getRefField());
			for (Row r : dObj.allRows()) {
				if (DataAccess.getColumns(r.getTableName()).contains(column)) {
					r.set(column, nav.getParentId());
				}
			}
		}
		for (Field f : entity.getFields()) {
			JSONArray children = f.isCollection() ? input.optJSONArray(f.getName()) : null;
			for (int i = 0; children != null && i < children.length(); i++) {
				Entity child = SDPMetaDataUtil.getEntity(f.getReferenceEntity());
				Row r = new Row(child.getIdentifierField().getTableName());
				r.set(entity.getJSON().getJSONObject("links").getString(r.getTableName()), id);
				JSONObject json = children.getJSONObject(i);
				for (String key : json.keySet()) {
					Field cf = child.getField(key);
					if (cf != null && !cf.isReadOnly()) {
						r.set(cf.getColumnName(), columnValue(cf, json.get(key)));
					}
				}
				newId(r);
				dObj.addRow(r);
			}
		}
		return dObj;
	}

	private EntityBeanObject input(APIRequest apiRequest) throws SDPAPIException {
		EntityBeanObject input = apiRequest.inputData.getBeanObjectInInput();
		if (input == null) {
			throw new SDPAPIException(4001, entity.getName());
		}
		return input;
	}

	/** Gives a new row its own next id (a key left empty gets one). */
	private static Object newId(Row row) throws DataAccessException {
		DataObject one = new DataObject();
		one.addRow(row);
		DataAccess.fillGeneratedValues(one);
		return row.get(DataAccess.getPrimaryKey(row.getTableName()).get(0));
	}

	/** The DO's row of table, or a new one carrying the entity's id in its link column. */
	private Row row(DataObject dObj, String table, Object id) {
		Row r = dObj.getFirstRow(table);
		if (r == null) {
			r = new Row(table);
			r.set(entity.getJSON().getJSONObject("links").getString(table), id);
			dObj.addRow(r);
		}
		return r;
	}

	private void writeFields(APIRequest apiRequest, JSONObject input, DataObject dObj, Object id) throws Exception {
		for (String key : input.keySet()) {
			Field f = entity.getField(key);
			if (f == null || f.isReadOnly() || f.isCollection()) {
				continue;
			}
			if (f.isUDFHolder()) {
				JSONObject udf = input.optJSONObject(key);
				if (udf == null) {
					throw new SDPAPIException(4001, key);
				}
				for (String name : udf.keySet()) {
					Field u = f.getSubFields().get(name);
					if (u == null) {
						throw new SDPAPIException(4001, name);
					}
					row(dObj, u.getTableName(), id).set(u.getColumnName(), columnValue(u, udf.get(name)));
				}
			} else if (f.getReferenceEntity() != null) {
				Row r = row(dObj, f.getTableName(), id);
				Object current = r.get(f.getColumnName());
				JSONObject ref = input.isNull(key) ? null : input.optJSONObject(key);
				if (ref == null && !input.isNull(key)) {
					throw new SDPAPIException(4001, key);
				}
				r.set(f.getColumnName(), SDPMetaDataUtil.getEntity(f.getReferenceEntity()).getHandler()
						.checkAllowedValueAndGetID(entity, f, apiRequest.entityId, ref, current == null ? null : ((Number) current).longValue()));
			} else {
				row(dObj, f.getTableName(), id).set(f.getColumnName(), columnValue(f, input.get(key)));
			}
		}
	}

	/** The column value of an input value, by display type; a value that does not fit gives 4001. */
	private static Object columnValue(Field f, Object value) throws SDPAPIException {
		if (value == JSONObject.NULL) {
			return null;
		}
		try {
			switch (f.getDisplayType()) {
			case "Numeric": case "Date/Time": case "Image": case "Attachment":
				return Long.valueOf(value.toString());
			case "Boolean":
				return new JSONObject().put("v", value).getBoolean("v");
			case "Pick List":
				if (!f.getJSON().getJSONArray("allowed_values").toList().contains(value)) {
					throw new SDPAPIException(4001, f.getName());
				}
			default:
				if (value instanceof JSONObject || value instanceof JSONArray) {
					throw new SDPAPIException(4001, f.getName());
				}
				return value.toString();
			}
		} catch (NumberFormatException | JSONException e) {
			throw new SDPAPIException(4001, f.getName());
		}
	}

	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		if (thisEntityJSON == null) {
			return null;
		}
		Field idField = entity.getIdentifierField();
		long id = thisEntityJSON.optLong("id");
		ArrayList<Join> joins = new ArrayList<>();
		Criteria crit = getBaseCriteriaForAllowedValues(new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), id, 0),
				referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, joins, APIContext.getAPIRequest());
		SelectQuery query = new SelectQuery(Table.getTable(idField.getTableName()));
		joins.forEach(query::addJoin);
		query.setCriteria(crit);
		if (DataAccess.getCount(query) == 0) {
			throw new SDPAPIException(4001, referringField.getName());
		}
		return id;
	}

	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		Field idField = entity.getIdentifierField();
		List<Long> ids = new ArrayList<>();
		thisEntityData.forEach(o -> ids.add(((JSONObject) o).optLong("id")));
		return getBaseCriteriaForAllowedValues(new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), ids, 8),
				referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, new ArrayList<>(), apiRequest);
	}

	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return crit;
	}

	private EntityBeanObject edit(APIRequest apiRequest) throws Exception {
		Long id = apiRequest.entityId;
		EntityBeanObject old = getBean(id, apiRequest);
		authorize(apiRequest, EntityOperation.UPDATE, old);
		apiRequest.inputData.setCurrentEntityID(id);
		apiRequest.inputData.setCurrentBeanObject(input(apiRequest));
		DataObject dObj = getEntityDO(id);
		updateDOForEdit(apiRequest, dObj);
		DataAccess.update(dObj);
		EntityBeanObject bean = getBean(id, apiRequest);
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(old, bean);
		writeHistory(apiRequest, "update", id, dObj, bean, diff);
		handleHTMLContent(bean, dObj, apiRequest, diff);
		return bean;
	}

	/** Copies the input's fields onto the entity's rows. */
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
		writeFields(apiRequest, apiRequest.inputData.getCurrentBeanObject(), dObj, apiRequest.inputData.getCurrentEntityID());
	}

	protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {
	}

	private void delete(APIRequest apiRequest) throws Exception {
		Long id = apiRequest.entityId;
		EntityBeanObject bean = getBean(id, apiRequest);
		authorize(apiRequest, EntityOperation.DELETE, bean);
		apiRequest.inputData.setCurrentEntityID(id);
		handleDelete(getEntityDO(id), apiRequest, bean);
		JSONObject links = entity.getJSON().getJSONObject("links");
		for (String table : links.keySet()) {
			DataAccess.delete(new Criteria(Column.getColumn(table, links.getString(table)), id, 0));
		}
	}

	public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
	}

	/** Stores input_data.attachment as an attachment (the child of the collection field of entity attachment) of the entity. */
	private EntityBeanObject upload(APIRequest apiRequest) throws Exception {
		EntityBeanObject bean = getBean(apiRequest.entityId, apiRequest);
		authorize(apiRequest, EntityOperation.ADD, bean);
		Field field = entity.getFields().stream().filter(f -> f.isCollection() && "attachment".equals(f.getReferenceEntity())).findFirst().get();
		Entity child = SDPMetaDataUtil.getEntity("attachment");
		JSONObject input = apiRequest.inputData.getInputJSON() == null ? null : apiRequest.inputData.getInputJSON().optJSONObject("attachment");
		if (input == null || input.optString("name").isBlank()) {
			throw new SDPAPIException(4001, "name");
		}
		Row r = new Row(child.getIdentifierField().getTableName());
		for (String key : input.keySet()) {
			Field cf = child.getField(key);
			if (cf != null && !cf.isReadOnly()) {
				r.set(cf.getColumnName(), columnValue(cf, input.get(key)));
			}
		}
		r.set(getReferringColumnName(field), apiRequest.entityId);
		r.set("ISGLOBAL", MDHThreadLocal.getAdditionalInfo("addAsGlobalAttachment") != null);
		r.set("ADDEDBY", apiRequest.userId);
		r.set("ADDEDTIME", System.currentTimeMillis());
		newId(r);
		DataObject dObj = new DataObject();
		dObj.addRow(r);
		DataAccess.add(dObj);
		EntityBeanObject attachment = child.getHandler().convertToJSON(apiRequest, dObj);
		childHistory(apiRequest.entityId, child, "add", attachment, dObj);
		return attachment;
	}

	/* ---------------- history ---------------- */

	protected Map<String, String> getHistoryColumns() {
		return historyColumns;
	}

	/** The entity's own history row, or for a child (metadata "parent") a row on the parent through the parent's handler. */
	private void writeHistory(APIRequest apiRequest, String operation, Long id, DataObject dObj, EntityBeanObject bean, Map<String, FieldDiff> diff) throws Exception {
		JSONObject parent = entity.getJSON().optJSONObject("parent");
		if (parent != null) {
			NavigationInfo nav = apiRequest.navigationInfo;
			Long parentId = nav != null ? nav.getParentId() : bean.getJSONObject(parent.getString("field")).getLong("id");
			SDPMetaDataUtil.getEntity(parent.getString("entity")).getHandler().childHistory(parentId, entity, operation, bean, dObj);
			return;
		}
		Map<String, Long> ids = new HashMap<>();
		ids.put(entity.getName(), id);
		Row history = new Row(entity.getJSON().getJSONObject("history").getString("table"));
		fillHistoryRow(history, operation, apiRequest.userId, null, dObj, null, ids, null);
		List<JSONObject> diffs = new ArrayList<>();
		for (FieldDiff d : diff == null ? new ArrayList<FieldDiff>() : diff.values()) {
			if (getHistoryColumns().containsKey(d.getFieldOrColName())) {
				Object json = transformHistoryDiffRow(history, operation, d.getFieldOrColName(), d.getPreviousValue(), d.getCurrentValue(), false);
				if (json != null) {
					diffs.add((JSONObject) json);
				}
			}
		}
		storeHistory(history, diffs);
	}

	/** On the parent's handler: a history row of the parent for a child's operation. */
	private void childHistory(Long parentId, Entity child, String operation, EntityBeanObject bean, DataObject dObj) throws Exception {
		Map<String, Long> ids = new HashMap<>();
		ids.put(entity.getName(), parentId);
		ids.put(child.getName(), bean.getLong("id"));
		EntityBeanObject partial = child.getNewBeanObject();
		partial.setPartialObject(true);
		EntityFields.getPartialFields(child).forEach(f -> partial.put(f.getName(), bean.get(f.getName())));
		addHistoryForChildUpdate(parentId, child, child.getName() + "_" + operation, null, getHistoryDiffValuesForChildOperation(child, partial, dObj), dObj, ids, null);
	}

	private void storeHistory(Row history, List<JSONObject> diffs) throws Exception {
		DataObject dObj = new DataObject();
		dObj.addRow(history);
		Object historyId = newId(history);
		for (JSONObject d : diffs) {
			Row r = new Row(entity.getJSON().getJSONObject("history").getString("diff_table"));
			r.set("HISTORYID", historyId);
			r.set("FIELDNAME", d.getString("field"));
			r.set("PREV_VALUE", d.isNull("previous_value") ? null : d.get("previous_value").toString());
			r.set("CURRENT_VALUE", d.isNull("current_value") ? null : d.get("current_value").toString());
			newId(r);
			dObj.addRow(r);
		}
		DataAccess.add(dObj);
	}

	protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
		return new JSONObject().put("field", fieldOrColumnName).put("previous_value", nullable(previousValue)).put("current_value", nullable(currentValue));
	}

	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		r.set("OPERATION", operation);
		r.set("OPERATOR", userId);
		r.set("OPERATIONTIME", System.currentTimeMillis());
		r.set("DESCRIPTION", desc);
		r.set(entity.getJSON().getJSONObject("history").getString("column"), entityIDMap.get(entity.getName()));
	}

	/** One diff per value of the child's partial object but its id. */
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
		List<FieldDiff> diffs = new ArrayList<>();
		for (String key : partialObj.keySet()) {
			if (!"id".equals(key)) {
				diffs.add(new FieldDiff(key, null, partialObj.get(key)));
			}
		}
		return diffs;
	}

	protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		Row history = new Row(entity.getJSON().getJSONObject("history").getString("table"));
		fillHistoryRow(history, operationName, APIContext.getLoggedInUserId(), desc, newdo, null, entityIDMap, additionalInfo);
		List<JSONObject> diffs = new ArrayList<>();
		for (FieldDiff d : differingValues) {
			diffs.add(new JSONObject().put("field", d.getFieldOrColName()).put("previous_value", nullable(d.getPreviousValue())).put("current_value", nullable(d.getCurrentValue())));
		}
		storeHistory(history, diffs);
	}

	/** The entity's history rows, oldest first, each with its diff array. */
	private JSONArray getHistory(APIRequest apiRequest) throws Exception {
		getBean(apiRequest.entityId, apiRequest);
		authorize(apiRequest, EntityOperation.GET, null);
		JSONObject config = entity.getJSON().getJSONObject("history");
		DataObject rows = DataAccess.get(config.getString("table"), new Criteria(Column.getColumn(config.getString("table"), config.getString("column")), apiRequest.entityId, 0));
		List<Object> ids = new ArrayList<>();
		rows.getRows(config.getString("table")).forEachRemaining(r -> ids.add(((Row) r).get("HISTORYID")));
		DataObject diffRows = DataAccess.get(config.getString("diff_table"), new Criteria(Column.getColumn(config.getString("diff_table"), "HISTORYID"), ids, 8));
		JSONArray result = new JSONArray();
		for (Iterator it = rows.getRows(config.getString("table")); it.hasNext();) {
			Row r = (Row) it.next();
			JSONArray diff = new JSONArray();
			for (Iterator d = diffRows.getRows(config.getString("diff_table")); d.hasNext();) {
				Row dr = (Row) d.next();
				if (dr.get("HISTORYID").equals(r.get("HISTORYID"))) {
					String name = (String) dr.get("FIELDNAME");
					Field f = entity.getField(name);
					diff.put(new JSONObject().put("field", new JSONObject().put("name", name).put("display_name", f == null ? name : f.getDisplayName()))
							.put("previous_value", nullable(dr.get("PREV_VALUE"))).put("current_value", nullable(dr.get("CURRENT_VALUE"))).put("filter_entity", JSONObject.NULL));
				}
			}
			JSONObject json = new JSONObject().put("id", r.get("HISTORYID")).put("operation", r.get("OPERATION")).put("by", new JSONObject().put("id", nullable(r.get("OPERATOR"))))
					.put("time", r.get("OPERATIONTIME")).put("description", nullable(r.get("DESCRIPTION"))).put("diff", diff);
			result.put(transformHistoryJson(json, r));
		}
		return result;
	}

	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
		return historyJson;
	}

	/* ---------------- metainfo ---------------- */

	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject fields = new JSONObject();
		for (Field f : entity.getFields()) {
			if (includeFieldInMetainfo(f, apiRequest.inputData, apiRequest.navigationInfo)) {
				JSONObject meta = fieldMeta(f);
				if (f.isUDFHolder()) {
					JSONObject udf = new JSONObject();
					f.getSubFields().values().forEach(u -> udf.put(u.getName(), fieldMeta(u)));
					meta.put("fields", udf);
				}
				fields.put(f.getName(), meta);
			}
		}
		return new JSONObject().put("name", entity.getName()).put("fields", fields);
	}

	private static JSONObject fieldMeta(Field f) {
		return new JSONObject(f.getJSON().toMap()).put("name", f.getName()).put("display_name", f.getDisplayName()).put("display_type", f.getDisplayType());
	}

	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		return true;
	}
}
