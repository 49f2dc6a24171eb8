/* Stand-in for the v3 API framework host: the base handler and its flows (see DESIGN.md). */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.adventnet.ds.query.Column.getColumn;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.*;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.*;

import org.json.*;

public class DefaultEntityHandler {
	protected Entity entity;
	protected Map<String, String> historyColumns = new LinkedHashMap<>();

	public DefaultEntityHandler(Entity entity) {
		this.entity = entity;
		for (Field f : entity.getFields()) {
			if (!f.isDummyColumn() && !f.isUDFHolder() && !f.is("read_only")) {
				historyColumns.put(f.getName(), f.getColumnName());
			}
		}
	}

	private Field idField() {
		return entity.getIdentifierField();
	}

	private Column idColumn() {
		return getColumn(idField().getTableName(), idField().getColumnName());
	}

	private JSONObject meta(String key) {
		return entity.json.getJSONObject(key);
	}

	private static Object nullable(Object value) {
		return value == null ? JSONObject.NULL : value;
	}

	public void handleAPICall(APIRequest apiRequest) throws Exception {
		apiRequest.result = handleOperation(apiRequest);
	}

	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String name = entity.getName();
		Object data = null;
		if (apiRequest.uri.metainfo) {
			name = "metainfo";
			data = getMetaInfoFor(apiRequest);
		} else if (apiRequest.uri.history) {
			name = "history";
			data = getHistory(apiRequest);
		} else if ("upload".equals(apiRequest.convenienceOperationName)) {
			name = "attachment";
			data = upload(apiRequest);
		} else if (apiRequest.convenienceOperationName != null) {
			throw new SDPAPIException(4000);
		} else if (apiRequest.operation == EntityOperation.ADD) {
			data = add(apiRequest);
		} else if (apiRequest.operation == EntityOperation.UPDATE) {
			data = edit(apiRequest);
		} else if (apiRequest.operation == EntityOperation.DELETE) {
			delete(apiRequest);
		} else if (apiRequest.entityId != null) {
			data = getBean(apiRequest.entityId, apiRequest);
			authorize(apiRequest, EntityOperation.GET, (EntityBeanObject) data);
			handleRecentItem(apiRequest, (EntityBeanObject) data);
		} else {
			authorize(apiRequest, EntityOperation.GET, null);
			ListResponse list = getList(apiRequest.inputData.getListInfo(), apiRequest);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.json.getString("plural"));
			er.setData(list.data);
			er.put("list_info", list.listInfo);
			return new APIResult(er);
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name);
		er.setData(data);
		return new APIResult(er);
	}

	/** The user needs one of the roles the entity names for the operation (or convenience operation). */
	private void authorize(APIRequest apiRequest, EntityOperation operation, EntityBeanObject bean) throws Exception {
		apiRequest.authInfo = new AuthInfo(apiRequest.entity, operation);
		apiRequest.authInfo.oldBean = bean;
		String op = apiRequest.convenienceOperationName != null ? apiRequest.convenienceOperationName : operation.name().toLowerCase();
		if (!isAuthorized(apiRequest.authInfo, entity.getRoles(op), bean, apiRequest)) {
			throw new SDPAPIException(4002);
		}
	}

	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		for (Object role : definedRoles) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole(role.toString(), apiRequest.userId)) {
				return true;
			}
		}
		return definedRoles.isEmpty();
	}

	/* ---------------- get ---------------- */

	private EntityBeanObject getBean(Long id, APIRequest apiRequest) throws Exception {
		DataObject dObj = isValidEntity(new Long[]{id}) ? getEntityDO(id) : null;
		if (dObj == null || !dObj.containsTable(idField().getTableName())) {
			throw new SDPAPIException(4000);
		}
		return convertToJSON(apiRequest, dObj);
	}

	public boolean isValidEntity(Long[] ids) throws Exception {
		SelectQuery query = new SelectQuery(Table.getTable(idField().getTableName()));
		query.setCriteria(new Criteria(idColumn(), ids, 8));
		return DataAccess.getCount(query) == ids.length;
	}

	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		List<String> tables = entity.getAllTablesForGetOperation();
		boolean[] leftJoins = new boolean[tables.size()];
		Arrays.fill(leftJoins, true);
		SelectQuery query = QueryConstructor.get(tables, leftJoins, new Criteria(idColumn(), id, 0));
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
		return toBean(apiRequest, dObj, entity.getFields());
	}

	/** Values of the fields from the DO's first row of each field's table; a reference as the referenced entity's partial data. */
	private EntityBeanObject toBean(APIRequest apiRequest, DataObject dObj, Collection<Field> fields) throws Exception {
		EntityBeanObject bean = entity.getNewBeanObject();
		for (Field f : fields) {
			if (f.isUDFHolder()) {
				JSONObject udf = new JSONObject();
				for (Field u : f.subFields.values()) {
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

	protected String getImagesFieldName(APIRequest apiRequest, Field field) throws Exception {
		return field.getName();
	}

	public EntityBeanObject getPartialData(Long id) throws Exception {
		DataObject dObj = getEntityDO(id);
		EntityBeanObject bean = entity.getNewBeanObject();
		bean.setPartialObject(true);
		for (Field f : EntityFields.getPartialFields(entity)) {
			putInPartialObject(bean, f.getName(), dObj.getFirstValue(f.getTableName(), f.getColumnName()));
		}
		return dObj.isEmpty() ? null : bean;
	}

	protected void putInPartialObject(EntityBeanObject bean, String name, Object value) {
		bean.put(name, nullable(value));
	}

	/* ---------------- list ---------------- */

	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
		NavigationInfo nav = apiRequest.navigationInfo;
		boolean collection = nav != null && nav.getRefField().is("collection");
		SelectQuery query = collection ? getSelectQueryForCollectionField(nav.getRefField(), nav.getParentId()) : getSelectQueryWithoutSelectColumns();
		Criteria navCrit = query.getCriteria();
		query.setCriteria(null);
		applyScopingRulesForSelectQuery(query, apiRequest);
		if (nav != null && !collection) {
			navCrit = getCriteriaForRelationship(query, nav.getParentEntity(), nav.getParentId(), nav.getRefField());
		}
		query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), navCrit));
		applyEntityScope(query);
		query = modifyListQuery(input, query, apiRequest);
		addSelectColumnsToSelectQuery(query, input);
		query.setRange(getRange(input, false));
		JSONArray rows = converToJSONArray(apiRequest, query, input);
		long total = getTotalCount(query, idColumn());
		return new ListResponse(rows, new JSONObject().put("start_index", input.startIndex).put("row_count", rows.length())
				.put("total_count", total).put("has_more_rows", input.startIndex - 1 + rows.length() < total));
	}

	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity.getAllTablesForListView());
	}

	/** The child entity's list query, limited to the rows whose referring column holds the parent's id. */
	protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
		List<String> tables = SDPMetaDataUtil.getEntity(field.getReferenceEntity()).getAllTablesForListView();
		SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tables);
		String column = getReferringColumnName(field);
		for (String table : tables) {
			if (query.getCriteria() == null && DataAccess.getColumns(table).contains(column)) {
				query.setCriteria(new Criteria(getColumn(table, column), id, 0));
			}
		}
		return query;
	}

	public String getReferringColumnName(Field refField) throws Exception {
		return refField.json.optString("ref_column", null);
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

	/** fields_required (all fields without it) that the query's tables hold, and the id. */
	private List<Field> listFields(SelectQuery query, ListInfo input) {
		List<Field> fields = new ArrayList<>();
		List<String> required = input.getRequiredFields();
		for (Field f : entity.getFields()) {
			if ((required == null || required.contains(f.getName()) || f == idField())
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
				query.addSelectColumn(getColumn(f.getTableName(), f.getColumnName()));
			}
		}
	}

	protected Range getRange(ListInfo input, boolean oneExtraRow) {
		return new Range(input.startIndex, input.rowCount + (oneExtraRow ? 1 : 0));
	}

	/** Reads the page's ids, then each row with its joined rows. */
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		List<Field> fields = listFields(query, listInfo);
		Criteria criteria = query.getCriteria();
		Range range = query.getRange();
		JSONArray rows = new JSONArray();
		Iterator it = DataAccess.get(query).getRows(idField().getTableName());
		query.setRange(null);
		while (it.hasNext()) {
			query.setCriteria(APIFrameworkUtil.mergeCriteria(criteria, new Criteria(idColumn(), ((Row) it.next()).get(idField().getColumnName()), 0)));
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
		EntityBeanObject bean = convertToJSON(apiRequest, dObj);
		handleHTMLContent(bean, dObj, apiRequest, null);
		writeHistory(apiRequest, "add", bean.getLong("id"), dObj, bean, new HashMap<>());
		return bean;
	}

	/** A new id; the rows of add_tables and of the input's fields and collections, each carrying it in its link column. */
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		EntityBeanObject input = input(apiRequest);
		for (Field f : entity.getFields()) {
			if (f.json.optBoolean("mandatory") && input.optString(f.getName()).isBlank()) {
				throw new SDPAPIException(4001, f.getName());
			}
		}
		Object id = newId(new Row(idField().getTableName()));
		DataObject dObj = new DataObject();
		for (Object table : entity.json.getJSONArray("add_tables")) {
			row(dObj, table.toString(), id);
		}
		writeFields(apiRequest, input, dObj, id);
		NavigationInfo nav = apiRequest.navigationInfo;
		for (Row r : nav == null ? new ArrayList<Row>() : dObj.allRows()) {
			String column = getReferringColumnName(nav.getRefField());
			if (DataAccess.getColumns(r.getTableName()).contains(column)) {
				r.set(column, nav.getParentId());
			}
		}
		for (Field f : entity.getFields()) {
			JSONArray children = f.is("collection") ? input.optJSONArray(f.getName()) : null;
			for (int i = 0; children != null && i < children.length(); i++) {
				Entity child = SDPMetaDataUtil.getEntity(f.getReferenceEntity());
				Row r = childRow(child, children.getJSONObject(i));
				r.set(meta("links").getString(r.getTableName()), id);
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

	/** Gives the new row's empty key the next id (its own, not shared). */
	private static Object newId(Row row) throws DataAccessException {
		DataObject one = new DataObject();
		one.addRow(row);
		DataAccess.fillGeneratedValues(one);
		return row.get(DataAccess.getPrimaryKey(row.getTableName()).get(0));
	}

	/** The DO's row of table, or a new one carrying id in the table's link column. */
	private Row row(DataObject dObj, String table, Object id) {
		Row r = dObj.getFirstRow(table);
		if (r == null) {
			r = new Row(table);
			r.set(meta("links").getString(table), id);
			dObj.addRow(r);
		}
		return r;
	}

	private static Row childRow(Entity child, JSONObject json) throws SDPAPIException {
		Row r = new Row(child.getIdentifierField().getTableName());
		for (String key : json.keySet()) {
			Field f = child.getField(key);
			if (f != null && !f.is("read_only")) {
				r.set(f.getColumnName(), columnValue(f, json.get(key)));
			}
		}
		return r;
	}

	private void writeFields(APIRequest apiRequest, JSONObject input, DataObject dObj, Object id) throws Exception {
		for (String key : input.keySet()) {
			Field f = entity.getField(key);
			if (f == null || f.is("read_only") || f.is("collection")) {
				continue;
			}
			if (f.isUDFHolder()) {
				JSONObject udf = input.optJSONObject(key, new JSONObject().put(key, input.get(key)));
				for (String name : udf.keySet()) {
					Field u = f.subFields.get(name);
					if (u == null) {
						throw new SDPAPIException(4001, name);
					}
					row(dObj, u.getTableName(), id).set(u.getColumnName(), columnValue(u, udf.get(name)));
				}
			} else if (f.getReferenceEntity() != null) {
				Row r = row(dObj, f.getTableName(), id);
				Object current = r.get(f.getColumnName());
				if (!input.isNull(key) && input.optJSONObject(key) == null) {
					throw new SDPAPIException(4001, key);
				}
				r.set(f.getColumnName(), SDPMetaDataUtil.getEntity(f.getReferenceEntity()).getHandler().checkAllowedValueAndGetID(entity, f,
						apiRequest.entityId, input.optJSONObject(key), current == null ? null : ((Number) current).longValue()));
			} else {
				row(dObj, f.getTableName(), id).set(f.getColumnName(), columnValue(f, input.get(key)));
			}
		}
	}

	/** The column value of an input value by display type; a value that does not fit gives 4001 with the field. */
	private static Object columnValue(Field f, Object value) throws SDPAPIException {
		try {
			String type = f.getDisplayType();
			if (value == JSONObject.NULL) {
				return null;
			} else if (type.matches("Numeric|Date/Time|Image|Attachment")) {
				return Long.valueOf(value.toString());
			} else if (type.equals("Boolean")) {
				return new JSONObject().put("v", value).getBoolean("v");
			} else if (value instanceof String && (!type.equals("Pick List") || f.json.getJSONArray("allowed_values").toList().contains(value))) {
				return value;
			}
		} catch (RuntimeException e) {
		}
		throw new SDPAPIException(4001, f.getName());
	}

	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		Long id = thisEntityJSON == null ? null : thisEntityJSON.optLong("id");
		if (id != null && !isValidEntity(new Long[]{id})) {
			throw new SDPAPIException(4001, referringField.getName());
		}
		return id;
	}

	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		List<Object> ids = new ArrayList<>();
		thisEntityData.forEach(o -> ids.add(((JSONObject) o).opt("id")));
		return getBaseCriteriaForAllowedValues(new Criteria(idColumn(), ids, 8), referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, new ArrayList<>(), apiRequest);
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
		for (String table : meta("links").keySet()) {
			DataAccess.delete(new Criteria(getColumn(table, meta("links").getString(table)), id, 0));
		}
	}

	public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
	}

	/** input_data.attachment stored as an attachment of the entity (the child of its collection field of attachments). */
	private EntityBeanObject upload(APIRequest apiRequest) throws Exception {
		authorize(apiRequest, EntityOperation.ADD, getBean(apiRequest.entityId, apiRequest));
		Field field = entity.getFields().stream().filter(f -> "attachment".equals(f.getReferenceEntity())).findFirst().get();
		Entity child = SDPMetaDataUtil.getEntity("attachment");
		JSONObject json = apiRequest.inputData.getInputJSON();
		if (json == null || json.optJSONObject("attachment") == null || json.getJSONObject("attachment").optString("name").isBlank()) {
			throw new SDPAPIException(4001, "name");
		}
		Row r = childRow(child, json.getJSONObject("attachment"));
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

	/** The entity's history row with a diff row per changed history column; a child's goes to its parent's history. */
	private void writeHistory(APIRequest apiRequest, String operation, Long id, DataObject dObj, EntityBeanObject bean, Map<String, FieldDiff> diff) throws Exception {
		JSONObject parent = entity.json.optJSONObject("parent");
		if (parent != null) {
			NavigationInfo nav = apiRequest.navigationInfo;
			Long parentId = nav != null ? nav.getParentId() : bean.getJSONObject(parent.getString("field")).getLong("id");
			SDPMetaDataUtil.getEntity(parent.getString("entity")).getHandler().childHistory(parentId, entity, operation, bean, dObj);
			return;
		}
		Map<String, Long> ids = new HashMap<>();
		ids.put(entity.getName(), id);
		Row history = new Row(meta("history").getString("table"));
		fillHistoryRow(history, operation, apiRequest.userId, null, dObj, null, ids, null);
		List<JSONObject> diffs = new ArrayList<>();
		for (FieldDiff d : diff.values()) {
			Object json = getHistoryColumns().containsKey(d.getFieldOrColName())
					? transformHistoryDiffRow(history, operation, d.getFieldOrColName(), d.previousValue, d.currentValue, false) : null;
			if (json != null) {
				diffs.add((JSONObject) json);
			}
		}
		storeHistory(history, diffs);
	}

	/** On the parent's handler: the parent's history row for an operation on one of its children. */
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
			Row r = new Row(meta("history").getString("diff_table"));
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
		r.set(meta("history").getString("column"), entityIDMap.get(entity.getName()));
	}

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
		Row history = new Row(meta("history").getString("table"));
		fillHistoryRow(history, operationName, APIContext.getLoggedInUserId(), desc, newdo, null, entityIDMap, additionalInfo);
		List<JSONObject> diffs = new ArrayList<>();
		for (FieldDiff d : differingValues) {
			diffs.add((JSONObject) new DefaultEntityHandler(childEntity).transformHistoryDiffRow(history, operationName, d.getFieldOrColName(), d.previousValue, d.currentValue, false));
		}
		storeHistory(history, diffs);
	}

	/** The entity's history rows, oldest first, each with its diffs. */
	private JSONArray getHistory(APIRequest apiRequest) throws Exception {
		authorize(apiRequest, EntityOperation.GET, getBean(apiRequest.entityId, apiRequest));
		String table = meta("history").getString("table"), diffTable = meta("history").getString("diff_table");
		DataObject rows = DataAccess.get(table, new Criteria(getColumn(table, meta("history").getString("column")), apiRequest.entityId, 0));
		List<Object> ids = new ArrayList<>();
		rows.getRows(table).forEachRemaining(r -> ids.add(((Row) r).get("HISTORYID")));
		DataObject diffRows = DataAccess.get(diffTable, new Criteria(getColumn(diffTable, "HISTORYID"), ids, 8));
		JSONArray result = new JSONArray();
		for (Iterator it = rows.getRows(table); it.hasNext();) {
			Row r = (Row) it.next();
			JSONArray diff = new JSONArray();
			for (Iterator d = diffRows.getRows(diffTable); d.hasNext();) {
				Row dr = (Row) d.next();
				Field f = entity.getField((String) dr.get("FIELDNAME"));
				if (dr.get("HISTORYID").equals(r.get("HISTORYID"))) {
					diff.put(new JSONObject().put("field", new JSONObject().put("name", dr.get("FIELDNAME")).put("display_name", f == null ? dr.get("FIELDNAME") : f.getDisplayName()))
							.put("previous_value", nullable(dr.get("PREV_VALUE"))).put("current_value", nullable(dr.get("CURRENT_VALUE"))).put("filter_entity", JSONObject.NULL));
				}
			}
			result.put(transformHistoryJson(new JSONObject().put("id", r.get("HISTORYID")).put("operation", r.get("OPERATION")).put("by", new JSONObject().put("id", nullable(r.get("OPERATOR"))))
					.put("time", r.get("OPERATIONTIME")).put("description", nullable(r.get("DESCRIPTION"))).put("diff", diff), r));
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
				fields.put(f.getName(), fieldMeta(f));
			}
		}
		return new JSONObject().put("name", entity.getName()).put("fields", fields);
	}

	/** The field's metadata with name, display_name and display_type; a UDF holder's fields likewise. */
	private static JSONObject fieldMeta(Field f) {
		JSONObject meta = new JSONObject(f.json.toMap()).put("name", f.getName()).put("display_name", f.getDisplayName()).put("display_type", f.getDisplayType());
		if (f.isUDFHolder()) {
			JSONObject udf = new JSONObject();
			f.subFields.values().forEach(u -> udf.put(u.getName(), fieldMeta(u)));
			meta.put("fields", udf);
		}
		return meta;
	}

	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		return true;
	}
}
