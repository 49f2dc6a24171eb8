/* Stand-in for the v3 API framework host: an entity of v3-entities.json. */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Entity {
	private final String name;
	private final JSONObject json;
	private final Map<String, Field> fields = new LinkedHashMap<>();

	public Entity(String name, JSONObject json) {
		this.name = name;
		this.json = json;
		JSONObject f = json.getJSONObject("fields");
		f.keySet().forEach(key -> fields.put(key, new Field(key, f.getJSONObject(key), json.getString("table"))));
	}

	public String getName() {
		return name;
	}

	public String getPluralName() {
		return json.getString("plural");
	}

	public JSONObject getJSON() {
		return json;
	}

	public Collection<Field> getFields() {
		return fields.values();
	}

	public Field getField(String fieldName) {
		return fields.get(fieldName);
	}

	public Field getIdentifierField() {
		return fields.get("id");
	}

	public List<String> getAllTablesForGetOperation() {
		return strings("get_tables");
	}

	public List<String> getAllTablesForListView() {
		return strings("list_tables");
	}

	/** Every table the entity reads; a cache entry of the entity goes when one of them is written. */
	public List<String> getAllTables() {
		Set<String> tables = new LinkedHashSet<>(getAllTablesForGetOperation());
		tables.addAll(getAllTablesForListView());
		fields.values().forEach(f -> tables.add(f.getTableName()));
		return new ArrayList<>(tables);
	}

	private List<String> strings(String key) {
		List<String> list = new ArrayList<>();
		json.optJSONArray(key, new JSONArray()).forEach(t -> list.add(t.toString()));
		return list;
	}

	/** Roles of which the user needs one for an operation (get, add, update, delete or a convenience operation); empty: anyone. */
	public JSONArray getRoles(String operation) {
		return json.optJSONObject("roles", new JSONObject()).optJSONArray(operation, new JSONArray());
	}

	public String getCacheKey() {
		return "v3_" + name;
	}

	public EntityBeanObject getNewBeanObject() {
		return new EntityBeanObject(this);
	}

	public DefaultEntityHandler getHandler() throws Exception {
		String handler = json.optString("handler", DefaultEntityHandler.class.getName());
		return (DefaultEntityHandler) Class.forName(handler).getConstructor(Entity.class).newInstance(this);
	}
}
