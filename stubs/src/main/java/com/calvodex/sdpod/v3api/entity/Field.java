/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api.entity;

import java.util.*;

import org.json.JSONObject;

public class Field {
	private final String name, table;
	public final JSONObject json;
	public final Map<String, Field> subFields = new LinkedHashMap<>();

	/** spec: the field's JSON, or its column name (a Single Line field of the entity's table). */
	public Field(String name, Object spec, String defaultTable) {
		this.name = name;
		this.json = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject().put("column", spec);
		this.table = json.optString("table", defaultTable);
		JSONObject fields = json.optJSONObject("fields", new JSONObject());
		fields.keySet().forEach(key -> subFields.put(key, new Field(key, fields.get(key), table)));
	}

	public String getName() {
		return name;
	}

	public String getTableName() {
		return table;
	}

	public String getColumnName() {
		return json.optString("column", null);
	}

	public boolean isDummyColumn() {
		return getColumnName() == null;
	}

	public String getDisplayType() {
		return json.optString("display_type", "Single Line");
	}

	public String getDisplayName() {
		return json.optString("display_name", Character.toUpperCase(name.charAt(0)) + name.substring(1).replace('_', ' '));
	}

	public boolean is(String flag) {
		return json.optBoolean(flag);
	}

	public String getReferenceEntity() {
		return json.optString("entity", null);
	}

	public boolean isUDFHolder() {
		return json.has("fields");
	}
}
