/* Stand-in for the v3 API framework host: one field of an entity's metadata (see v3-entities.json). */
package com.calvodex.sdpod.v3api.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Field {
	private final String name;
	private final JSONObject json;
	private final String table;
	private final Map<String, Field> subFields = new LinkedHashMap<>();

	public Field(String name, JSONObject json, String defaultTable) {
		this.name = name;
		this.json = json;
		this.table = json.optString("table", defaultTable);
		JSONObject fields = json.optJSONObject("fields");
		if (fields != null) {
			fields.keySet().forEach(key -> subFields.put(key, new Field(key, fields.getJSONObject(key), table)));
		}
	}

	public String getName() {
		return name;
	}

	public JSONObject getJSON() {
		return json;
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
		String words = name.replace('_', ' ');
		return json.optString("display_name", Character.toUpperCase(words.charAt(0)) + words.substring(1));
	}

	public boolean isPartial() {
		return json.optBoolean("partial_field");
	}

	public boolean isReadOnly() {
		return json.optBoolean("read_only");
	}

	/** The entity a reference, collection or relationship field points at, or null. */
	public String getReferenceEntity() {
		return json.optString("entity", null);
	}

	/** A collection field lists the child rows that carry this entity's id (attachments, subaccounts). */
	public boolean isCollection() {
		return json.optBoolean("collection");
	}

	public boolean isUDFHolder() {
		return json.has("fields");
	}

	/** The dynamic fields of a UDF holder. */
	public Map<String, Field> getSubFields() {
		return subFields;
	}
}
