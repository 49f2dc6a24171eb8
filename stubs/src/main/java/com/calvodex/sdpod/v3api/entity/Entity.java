/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.*;

import org.json.*;

public class Entity {
	private final String name;
	public final JSONObject json;
	private final Map<String, Field> fields = new LinkedHashMap<>();

	public Entity(String name, JSONObject json) {
		this.name = name;
		this.json = json;
		JSONObject f = json.getJSONObject("fields");
		f.keySet().forEach(key -> fields.put(key, new Field(key, f.get(key), json.getString("table"))));
	}

	public String getName() {
		return name;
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
		return strings(json.optJSONArray("get_tables", new JSONArray()));
	}

	public List<String> getAllTablesForListView() {
		return strings(json.optJSONArray("list_tables", new JSONArray()));
	}

	public List<String> getAllTables() {
		Set<String> tables = new LinkedHashSet<>(getAllTablesForGetOperation());
		fields.values().forEach(f -> tables.add(f.getTableName()));
		return new ArrayList<>(tables);
	}

	private static List<String> strings(JSONArray array) {
		List<String> list = new ArrayList<>();
		array.forEach(t -> list.add(t.toString()));
		return list;
	}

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
		String handler = DefaultEntityHandler.class.getPackageName() + "." + json.optString("handler", "DefaultEntityHandler");
		return (DefaultEntityHandler) Class.forName(handler).getConstructor(Entity.class).newInstance(this);
	}
}
