/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** A field of v3-entities.json; a UDF holder has its dynamic fields under "fields". */
public class Field {
	private final String name, table;
	public final JSONObject json;
	public final Map<String, Field> subFields = new LinkedHashMap<>();

	public Field(String name, JSONObject json, String defaultTable) {
		this.name = name;
		this.json = json;
		this.table = json.optString("table", defaultTable);
		JSONObject fields = json.optJSONObject("fields", new JSONObject());
		fields.keySet().forEach(key -> subFields.put(key, new Field(key, fields.getJSONObject(key), table)));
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

	/** The entity a reference, collection or relationship field points at, or null. */
	public String getReferenceEntity() {
		return json.optString("entity", null);
	}

	public boolean isUDFHolder() {
		return json.has("fields");
	}
}
