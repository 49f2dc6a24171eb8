/* Stand-in for the v3 API framework host. */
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
import com.calvodex.sdpod.v3api.utils.*;

import java.util.*;

import org.json.*;

public class DefaultEntityHandler {
	protected Entity entity;
	protected Map<String, String> historyColumns = new HashMap<>();

	public DefaultEntityHandler(Entity entity) {
		this.entity = entity;
		entity.getFields().stream().filter(f -> !f.isDummyColumn() && !f.isUDFHolder() && !f.is("read_only")).forEach(f -> historyColumns.put(f.getName(), f.getColumnName()));
	}

	private Field idField() {
		return entity.getIdentifierField();
	}

	private Column idColumn() {
		return getColumn(idField().getTableName(), idField().getColumnName());
	}

	private String meta(String key, String name) {
		return entity.json.getJSONObject(key).getString(name);
	}

	private static Object nullable(Object value) {
		return value == null ? JSONObject.NULL : value;
	}

	public void handleAPICall(APIRequest r) throws Exception {
		r.result = handleOperation(r);
	}

	public APIResult handleOperation(APIRequest r) throws SDPAPIException, Exception {
		var er = new EntityOrRelationshipResponse(r.uri.metainfo ? "metainfo" : r.uri.history ? "history" : r.convenienceOperationName != null ? "attachment" : entity.getName());
		if (r.uri.metainfo) {
			er.setData(getMetaInfoFor(r));
		} else if (r.uri.history) {
			er.setData(getHistory(r));
		} else if (r.convenienceOperationName != null) {
			er.setData(upload(r));
		} else if (r.operation == EntityOperation.ADD) {
			er.setData(add(r));
		} else if (r.operation == EntityOperation.UPDATE) {
			er.setData(edit(r));
		} else if (r.operation == EntityOperation.DELETE) {
			var bean = getBean(r.entityId, r);
			authorize(r, EntityOperation.DELETE, bean);
			r.inputData.setCurrentEntityID(r.entityId);
			handleDelete(getEntityDO(r.entityId), r, bean);
			for (String table : entity.json.getJSONObject("links").keySet()) {
				DataAccess.delete(new Criteria(getColumn(table, meta("links", table)), r.entityId, Criteria.EQUAL));
			}
		} else if (r.entityId != null) {
			var bean = getBean(r.entityId, r);
			authorize(r, EntityOperation.GET, bean);
			handleRecentItem(r, bean);
			er.setData(bean);
		} else {
			authorize(r, EntityOperation.GET, null);
			var list = getList(r.inputData.getListInfo(), r);
			er = new EntityOrRelationshipResponse(entity.json.getString("plural"));
			er.setData(list.data);
			er.put("list_info", list.listInfo);
		}
		return new APIResult(er);
	}

	private void authorize(APIRequest r, EntityOperation op, EntityBeanObject bean) throws Exception {
		r.authInfo = new AuthInfo(r.entity, op);
		r.authInfo.oldBean = bean;
		if (!isAuthorized(r.authInfo, entity.getRoles(r.convenienceOperationName != null ? r.convenienceOperationName : op.name().toLowerCase()), bean, r)) {
			throw new SDPAPIException(4002);
		}
	}

	public boolean isAuthorized(AuthInfo info, JSONArray roles, EntityBeanObject bean, APIRequest r) throws Exception {
		for (Object role : roles) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole(role.toString(), r.userId)) {
				return true;
			}
		}
		return roles.isEmpty();
	}

	private EntityBeanObject getBean(Long id, APIRequest r) throws Exception {
		var d = isValidEntity(new Long[]{id}) ? getEntityDO(id) : new DataObject();
		if (!d.containsTable(idField().getTableName())) {
			throw new SDPAPIException(4000);
		}
		return convertToJSON(r, d);
	}

	public boolean isValidEntity(Long[] ids) throws Exception {
		var q = new SelectQuery(Table.getTable(idField().getTableName()));
		q.setCriteria(new Criteria(idColumn(), ids, Criteria.IN));
		return DataAccess.getCount(q) == ids.length;
	}

	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		boolean[] leftJoins = new boolean[entity.getAllTablesForGetOperation().size()];
		Arrays.fill(leftJoins, true);
		var q = QueryConstructor.get(entity.getAllTablesForGetOperation(), leftJoins, new Criteria(idColumn(), id, Criteria.EQUAL));
		for (Field holder : EntityFields.getUDFHolderFields(entity)) {
			UDFValueHandler.appendTableToQuery(q, holder, true);
		}
		return q;
	}

	public DataObject getEntityDO(Long id) throws Exception {
		return DataAccess.get(getSelectQueryForEntityGet(id));
	}

	public void handleRecentItem(APIRequest r, EntityBeanObject bean) throws Exception {
	}

	protected EntityBeanObject convertToJSON(APIRequest r, DataObject d) throws Exception {
		return toBean(r, d, entity.getFields());
	}

	private EntityBeanObject toBean(APIRequest r, DataObject d, Collection<Field> fields) throws Exception {
		var bean = entity.getNewBeanObject();
		for (Field f : fields) {
			Object value = d.getFirstValue(f.getTableName(), String.valueOf(f.getColumnName()));
			if (f.isUDFHolder()) {
				var udf = new JSONObject();
				f.subFields.values().forEach(u -> udf.put(u.getName(), nullable(d.getFirstValue(u.getTableName(), u.getColumnName()))));
				bean.put(f.getName(), udf);
			} else if (!f.isDummyColumn()) {
				if (value != null && f.getReferenceEntity() != null) {
					value = SDPMetaDataUtil.getEntity(f.getReferenceEntity()).getHandler().getPartialData(((Number) value).longValue());
				}
				bean.put(f.getName(), nullable(value));
				if ("Image".equals(f.getDisplayType())) {
					bean.put(getImagesFieldName(r, f), nullable(value));
				}
			}
		}
		return bean;
	}

	protected String getImagesFieldName(APIRequest r, Field f) throws Exception {
		return f.getName();
	}

	public EntityBeanObject getPartialData(Long id) throws Exception {
		var d = getEntityDO(id);
		var bean = entity.getNewBeanObject();
		bean.setPartialObject(true);
		for (Field f : EntityFields.getPartialFields(entity)) {
			putInPartialObject(bean, f.getName(), d.getFirstValue(f.getTableName(), f.getColumnName()));
		}
		return d.isEmpty() ? null : bean;
	}

	protected void putInPartialObject(EntityBeanObject bean, String name, Object value) {
		bean.put(name, nullable(value));
	}

	public ListResponse getList(ListInfo input, APIRequest r) throws Exception {
		var nav = r.navigationInfo;
		boolean collection = nav != null && nav.getRefField().is("collection");
		var q = collection ? getSelectQueryForCollectionField(nav.getRefField(), nav.getParentId()) : getSelectQueryWithoutSelectColumns();
		var navCrit = q.getCriteria();
		q.setCriteria(null);
		applyScopingRulesForSelectQuery(q, r);
		if (nav != null && !collection) {
			navCrit = getCriteriaForRelationship(q, nav.getParentEntity(), nav.getParentId(), nav.getRefField());
		}
		q.setCriteria(APIFrameworkUtil.mergeCriteria(q.getCriteria(), navCrit));
		applyEntityScope(q);
		q = modifyListQuery(input, q, r);
		addSelectColumnsToSelectQuery(q, input);
		q.setRange(getRange(input, false));
		var rows = converToJSONArray(r, q, input);
		long total = getTotalCount(q, idColumn());
		return new ListResponse(rows, new JSONObject().put("start_index", input.startIndex).put("row_count", rows.length())
				.put("total_count", total).put("has_more_rows", input.startIndex - 1 + rows.length() < total));
	}

	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity.getAllTablesForListView());
	}

	protected SelectQuery getSelectQueryForCollectionField(Field f, Long id) throws Exception {
		var tables = SDPMetaDataUtil.getEntity(f.getReferenceEntity()).getAllTablesForListView();
		var q = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tables);
		for (String table : tables) {
			if (q.getCriteria() == null && DataAccess.getColumns(table).contains(getReferringColumnName(f))) {
				q.setCriteria(new Criteria(getColumn(table, getReferringColumnName(f)), id, Criteria.EQUAL));
			}
		}
		return q;
	}

	public String getReferringColumnName(Field f) throws Exception {
		return f.json.optString("ref_column", null);
	}

	public Criteria getCriteriaForRelationship(SelectQuery q, Entity e, Long id, Field f) throws SDPAPIException {
		return null;
	}

	public void applyScopingRulesForSelectQuery(SelectQuery q, APIRequest r) throws Exception {
	}

	public void applyEntityScope(SelectQuery q) {
	}

	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery q, APIRequest r) throws Exception {
		return q;
	}

	private List<Field> listFields(SelectQuery q, ListInfo input) {
		var fields = new ArrayList<Field>();
		for (Field f : entity.getFields()) {
			if ((input.getRequiredFields() == null || input.getRequiredFields().contains(f.getName()) || f == idField())
					&& (f.isUDFHolder() || (!f.isDummyColumn() && q.getTableList().contains(Table.getTable(f.getTableName()))))) {
				fields.add(f);
			}
		}
		return fields;
	}

	protected void addSelectColumnsToSelectQuery(SelectQuery q, ListInfo input) throws Exception {
		for (Field f : listFields(q, input)) {
			if (f.isUDFHolder()) {
				UDFValueHandler.appendTableToQuery(q, f, true);
			} else {
				q.addSelectColumn(getColumn(f.getTableName(), f.getColumnName()));
			}
		}
	}

	protected Range getRange(ListInfo input, boolean oneExtraRow) {
		return new Range(input.startIndex, input.rowCount + (oneExtraRow ? 1 : 0));
	}

	// the page's ids first, then each one with its joined rows
	protected JSONArray converToJSONArray(APIRequest r, SelectQuery q, ListInfo input) throws Exception {
		var criteria = q.getCriteria();
		var rows = new JSONArray();
		var it = DataAccess.get(q).getRows(idField().getTableName());
		q.setRange(null);
		while (it.hasNext()) {
			q.setCriteria(APIFrameworkUtil.mergeCriteria(criteria, new Criteria(idColumn(), ((Row) it.next()).get(idField().getColumnName()), Criteria.EQUAL)));
			var bean = toBean(r, DataAccess.get(q), listFields(q, input));
			if (r.getTransientValue("removeCiid") != null) {
				bean.remove("ciid");
			}
			rows.put(bean);
		}
		q.setCriteria(criteria);
		return rows;
	}

	protected long getTotalCount(SelectQuery q, Column pk) throws SDPAPIException {
		try {
			return DataAccess.getCount(q);
		} catch (DataAccessException e) {
			throw new SDPAPIException(4004);
		}
	}

	private EntityBeanObject add(APIRequest r) throws Exception {
		authorize(r, EntityOperation.ADD, null);
		var d = convertToDO(r);
		DataAccess.add(d);
		var bean = convertToJSON(r, d);
		handleHTMLContent(bean, d, r, null);
		writeHistory(r, "add", bean, d, new HashMap<>());
		var stored = getEntityDO(bean.getLong("id"));
		return stored.isEmpty() ? bean : convertToJSON(r, stored);
	}

	// a new id, and the rows of add_tables and of the input's fields, each carrying it in its link column
	protected DataObject convertToDO(APIRequest r) throws Exception {
		var input = input(r);
		for (Field f : entity.getFields()) {
			if (f.is("mandatory") && input.optString(f.getName()).isBlank()) {
				throw new SDPAPIException(4001, f.getName());
			}
		}
		Object id = newId(new Row(idField().getTableName()));
		var d = new DataObject();
		entity.json.getJSONArray("add_tables").forEach(table -> row(d, table.toString(), id));
		writeFields(r, input, d, id);
		var nav = r.navigationInfo;
		for (Row row : nav == null ? new ArrayList<Row>() : d.allRows()) {
			if (DataAccess.getColumns(row.getTableName()).contains(getReferringColumnName(nav.getRefField()))) {
				row.set(getReferringColumnName(nav.getRefField()), nav.getParentId());
			}
		}
		return d;
	}

	private EntityBeanObject input(APIRequest r) throws SDPAPIException {
		if (r.inputData.getBeanObjectInInput() == null) {
			throw new SDPAPIException(4001, entity.getName());
		}
		return r.inputData.getBeanObjectInInput();
	}

	// the new row's empty key gets its own next id
	private static Object newId(Row row) throws DataAccessException {
		var one = new DataObject();
		one.addRow(row);
		DataAccess.fillGeneratedValues(one);
		return row.get(DataAccess.getPrimaryKey(row.getTableName()).get(0));
	}

	private Row row(DataObject d, String table, Object id) {
		if (d.getFirstRow(table) == null) {
			var row = new Row(table);
			row.set(meta("links", table), id);
			d.addRow(row);
		}
		return d.getFirstRow(table);
	}

	private void writeFields(APIRequest r, JSONObject input, DataObject d, Object id) throws Exception {
		for (String key : input.keySet()) {
			Field f = entity.getField(key);
			Object value = input.get(key);
			if (f == null || f.is("read_only") || f.is("collection")) {
				continue;
			} else if (f.isUDFHolder()) {
				var udf = input.optJSONObject(key, new JSONObject().put(key, value));
				for (String name : udf.keySet()) {
					Field u = f.subFields.get(name);
					if (u == null) {
						throw new SDPAPIException(4001, name);
					}
					row(d, f.getTableName(), id).set(u.getColumnName(), columnValue(u, udf.get(name)));
				}
			} else if (f.getReferenceEntity() != null) {
				Object current = row(d, f.getTableName(), id).get(f.getColumnName());
				if (value != JSONObject.NULL && !(value instanceof JSONObject)) {
					throw new SDPAPIException(4001, key);
				}
				row(d, f.getTableName(), id).set(f.getColumnName(), SDPMetaDataUtil.getEntity(f.getReferenceEntity()).getHandler()
						.checkAllowedValueAndGetID(entity, f, r.entityId, input.optJSONObject(key), current == null ? null : ((Number) current).longValue()));
			} else {
				row(d, f.getTableName(), id).set(f.getColumnName(), columnValue(f, value));
			}
		}
	}

	// by display type; a value that does not fit gives 4001 with the field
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

	public Long checkAllowedValueAndGetID(Entity e, Field f, Long refId, JSONObject json, Long current) throws Exception {
		Long id = json == null ? null : json.optLong("id");
		if (id != null && !isValidEntity(new Long[]{id})) {
			throw new SDPAPIException(4001, f.getName());
		}
		return id;
	}

	protected Criteria getCriteriaForAllowedValues(Entity e, Field f, Long refId, JSONArray data, ArrayList<Long> current, APIRequest r) throws Exception {
		var ids = new ArrayList<Object>();
		data.forEach(o -> ids.add(((JSONObject) o).opt("id")));
		return getBaseCriteriaForAllowedValues(new Criteria(idColumn(), ids, Criteria.IN), e, f, refId, data, current, new ArrayList<>(), r);
	}

	protected Criteria getBaseCriteriaForAllowedValues(Criteria c, Entity e, Field f, Long refId, Object data, Object current, ArrayList<Join> joins, APIRequest r) throws Exception {
		return c;
	}

	private EntityBeanObject edit(APIRequest r) throws Exception {
		var old = getBean(r.entityId, r);
		authorize(r, EntityOperation.UPDATE, old);
		r.inputData.setCurrentEntityID(r.entityId);
		r.inputData.setCurrentBeanObject(input(r));
		var d = getEntityDO(r.entityId);
		updateDOForEdit(r, d);
		DataAccess.update(d);
		var bean = getBean(r.entityId, r);
		var diff = EntityBeanUtil.getDiff(old, bean);
		writeHistory(r, "update", bean, d, new HashMap<>(diff));
		handleHTMLContent(bean, d, r, diff);
		return bean;
	}

	protected void updateDOForEdit(APIRequest r, DataObject d) throws Exception {
		writeFields(r, r.inputData.getCurrentBeanObject(), d, r.inputData.getCurrentEntityID());
	}

	protected void handleHTMLContent(EntityBeanObject bean, DataObject d, APIRequest r, Map<String, FieldDiff> diff) throws Exception {
	}

	public void handleDelete(DataObject d, APIRequest r, EntityBeanObject bean) throws DataAccessException, Exception {
	}

	// the convenience operation upload: input_data.attachment stored as an attachment of the entity
	private EntityBeanObject upload(APIRequest r) throws Exception {
		if (!"upload".equals(r.convenienceOperationName)) {
			throw new SDPAPIException(4000);
		}
		authorize(r, EntityOperation.ADD, getBean(r.entityId, r));
		var child = SDPMetaDataUtil.getEntity("attachment");
		var in = r.inputData.getInputJSON();
		var json = in == null ? new JSONObject() : in.optJSONObject("attachment", new JSONObject());
		var row = new Row(child.getIdentifierField().getTableName());
		for (Field f : child.getFields()) {
			if (json.has(f.getName()) && !f.is("read_only")) {
				row.set(f.getColumnName(), columnValue(f, json.get(f.getName())));
			}
		}
		if (row.get("FILENAME") == null) {
			throw new SDPAPIException(4001, "name");
		}
		row.set(getReferringColumnName(entity.getField("attachments")), r.entityId);
		row.set("ISGLOBAL", MDHThreadLocal.getAdditionalInfo("addAsGlobalAttachment") != null);
		row.set("ADDEDBY", r.userId);
		row.set("ADDEDTIME", System.currentTimeMillis());
		var d = new DataObject();
		d.addRow(row);
		DataAccess.add(d);
		var attachment = child.getHandler().convertToJSON(r, d);
		childHistory(r.entityId, child, "add", attachment, d);
		return attachment;
	}

	protected Map<String, String> getHistoryColumns() {
		return historyColumns;
	}

	// a child's history goes to its parent (metadata "parent") through the parent's handler
	private void writeHistory(APIRequest r, String op, EntityBeanObject bean, DataObject d, Map<String, FieldDiff> diff) throws Exception {
		var parent = entity.json.optJSONObject("parent");
		if (parent != null) {
			Long parentId = r.navigationInfo != null ? r.navigationInfo.getParentId() : bean.getJSONObject(parent.getString("field")).getLong("id");
			SDPMetaDataUtil.getEntity(parent.getString("entity")).getHandler().childHistory(parentId, entity, op, bean, d);
			return;
		}
		diff.keySet().retainAll(getHistoryColumns().keySet());
		storeHistory(op, r.userId, d, Map.of(entity.getName(), bean.getLong("id")), diff.values());
	}

	private void childHistory(Long parentId, Entity child, String op, EntityBeanObject bean, DataObject d) throws Exception {
		var partial = child.getNewBeanObject();
		partial.setPartialObject(true);
		EntityFields.getPartialFields(child).forEach(f -> partial.put(f.getName(), bean.get(f.getName())));
		addHistoryForChildUpdate(parentId, child, child.getName() + "_" + op, null, getHistoryDiffValuesForChildOperation(child, partial, d), d,
				new HashMap<>(Map.of(entity.getName(), parentId, child.getName(), bean.getLong("id"))), null);
	}

	// a history row through fillHistoryRow, and a diff row for each diff transformHistoryDiffRow keeps; the store gives the diff rows the history row's new id
	private void storeHistory(String op, Long userId, DataObject entityDO, Map<String, Long> ids, Collection<FieldDiff> diffs) throws Exception {
		var history = new Row(meta("history", "table"));
		fillHistoryRow(history, op, userId, null, entityDO, null, ids, null);
		var d = new DataObject();
		d.addRow(history);
		for (FieldDiff diff : diffs) {
			var json = (JSONObject) transformHistoryDiffRow(history, op, diff.name, diff.previousValue, diff.currentValue, false);
			if (json != null) {
				var row = new Row(meta("history", "diff_table"));
				row.set("FIELDNAME", json.get("field"));
				row.set("PREV_VALUE", json.isNull("previous_value") ? null : json.get("previous_value").toString());
				row.set("CURRENT_VALUE", json.isNull("current_value") ? null : json.get("current_value").toString());
				d.addRow(row);
			}
		}
		DataAccess.add(d);
	}

	protected Object transformHistoryDiffRow(Row row, String op, String field, Object previous, Object current, boolean encrypted) throws Exception {
		return new JSONObject().put("field", field).put("previous_value", nullable(previous)).put("current_value", nullable(current));
	}

	protected void fillHistoryRow(Row row, String op, Long userId, String desc, DataObject d, EntityBeanObject partial, Map<String, Long> ids, JSONObject info) throws Exception {
		row.set("OPERATION", op);
		row.set("OPERATOR", userId);
		row.set("OPERATIONTIME", System.currentTimeMillis());
		row.set("DESCRIPTION", desc);
		row.set(meta("history", "column"), ids.get(entity.getName()));
	}

	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity child, EntityBeanObject partial, DataObject d) throws JSONException, Exception {
		var diffs = new ArrayList<FieldDiff>();
		partial.keySet().stream().filter(key -> !key.equals("id")).forEach(key -> diffs.add(new FieldDiff(key, null, partial.get(key))));
		return diffs;
	}

	protected void addHistoryForChildUpdate(Long parentId, Entity child, String op, String desc, List<FieldDiff> diffs, DataObject d, Map<String, Long> ids, JSONObject info) throws Exception {
		storeHistory(op, APIContext.getLoggedInUserId(), d, ids, diffs);
	}

	private JSONArray getHistory(APIRequest r) throws Exception {
		authorize(r, EntityOperation.GET, getBean(r.entityId, r));
		String table = meta("history", "table"), diffTable = meta("history", "diff_table");
		var result = new JSONArray();
		for (var it = DataAccess.get(table, new Criteria(getColumn(table, meta("history", "column")), r.entityId, Criteria.EQUAL)).getRows(table); it.hasNext();) {
			var row = (Row) it.next();
			var diff = new JSONArray();
			for (var d = DataAccess.get(diffTable, new Criteria(getColumn(diffTable, "HISTORYID"), row.get("HISTORYID"), Criteria.EQUAL)).getRows(diffTable); d.hasNext();) {
				var dr = (Row) d.next();
				var f = entity.getField((String) dr.get("FIELDNAME"));
				diff.put(new JSONObject().put("field", new JSONObject().put("name", dr.get("FIELDNAME")).put("display_name", f == null ? dr.get("FIELDNAME") : f.getDisplayName()))
						.put("previous_value", nullable(dr.get("PREV_VALUE"))).put("current_value", nullable(dr.get("CURRENT_VALUE"))).put("filter_entity", JSONObject.NULL));
			}
			result.put(transformHistoryJson(new JSONObject().put("id", row.get("HISTORYID")).put("operation", row.get("OPERATION")).put("by", new JSONObject().put("id", row.get("OPERATOR")))
					.put("time", row.get("OPERATIONTIME")).put("description", nullable(row.get("DESCRIPTION"))).put("diff", diff), row));
		}
		return result;
	}

	protected JSONObject transformHistoryJson(JSONObject json, Row row) throws Exception {
		return json;
	}

	protected JSONObject getMetaInfoFor(APIRequest r) throws Exception {
		var fields = new JSONObject();
		entity.getFields().stream().filter(f -> includeFieldInMetainfo(f, r.inputData, r.navigationInfo)).forEach(f -> fields.put(f.getName(), fieldMeta(f)));
		return new JSONObject().put("name", entity.getName()).put("fields", fields);
	}

	private static JSONObject fieldMeta(Field f) {
		var udf = new JSONObject();
		f.subFields.values().forEach(u -> udf.put(u.getName(), fieldMeta(u)));
		return new JSONObject(f.json.toMap()).put("name", f.getName()).put("display_name", f.getDisplayName()).put("display_type", f.getDisplayType()).put("fields", f.isUDFHolder() ? udf : null);
	}

	protected boolean includeFieldInMetainfo(Field f, InputData input, NavigationInfo nav) {
		return true;
	}
}
