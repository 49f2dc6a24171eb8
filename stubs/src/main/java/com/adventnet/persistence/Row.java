/* Stand-in for the persistence framework's row: current values and the values last read or stored. */
package com.adventnet.persistence;

import java.util.*;

public class Row {
	private final String tableName;
	final Map<String, Object> values = new LinkedHashMap<>();
	Map<String, Object> original;

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public void set(String column, Object value) {
		values.put(column.toUpperCase(), value);
	}

	public Object get(String column) {
		return values.get(column.toUpperCase());
	}

	public Long getLong(String column) {
		Object value = get(column);
		return value == null ? null : Long.valueOf(value.toString());
	}

	public Object getOriginalValue(String column) {
		return original != null ? original.get(column.toUpperCase()) : get(column);
	}

	public String getTableName() {
		return tableName;
	}

	boolean isNew() {
		return original == null;
	}

	boolean isChanged() {
		return original != null && values.entrySet().stream().anyMatch(e -> !Objects.equals(e.getValue(), original.get(e.getKey())));
	}

	void markStored() {
		original = new HashMap<>(values);
	}

	public String toString() {
		return tableName + values;
	}
}
