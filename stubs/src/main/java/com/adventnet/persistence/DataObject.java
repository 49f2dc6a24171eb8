/* Stand-in for the persistence framework's data object: rows grouped by table, with removed rows kept for the next update. */
package com.adventnet.persistence;

import java.util.*;

public class DataObject {
	private final Map<String, List<Row>> tables = new LinkedHashMap<>();
	final List<Row> deleted = new ArrayList<>();

	public void addRow(Row row) {
		List<Row> rows = tables.computeIfAbsent(row.getTableName().toLowerCase(), k -> new ArrayList<>());
		if (!rows.contains(row)) {
			rows.add(row);
		}
	}

	public Row getRow(String tableName) {
		return getFirstRow(tableName);
	}

	public Row getFirstRow(String tableName) {
		List<Row> rows = tables.get(tableName.toLowerCase());
		return rows == null || rows.isEmpty() ? null : rows.get(0);
	}

	public Iterator getRows(String tableName) {
		return new ArrayList<>(tables.getOrDefault(tableName.toLowerCase(), Collections.emptyList())).iterator();
	}

	public Object getFirstValue(String tableName, String column) {
		Row row = getFirstRow(tableName);
		return row == null ? null : row.get(column);
	}

	public boolean containsTable(String tableName) {
		List<Row> rows = tables.get(tableName.toLowerCase());
		return rows != null && !rows.isEmpty();
	}

	public boolean isEmpty() {
		return tables.values().stream().allMatch(List::isEmpty);
	}

	public void updateRow(Row row) {
		addRow(row);
	}

	public void deleteRow(Row row) {
		List<Row> rows = tables.get(row.getTableName().toLowerCase());
		if (rows != null && rows.remove(row) && !row.isNew()) {
			deleted.add(row);
		}
	}

	public void merge(DataObject other) {
		other.allRows().forEach(this::addRow);
		deleted.addAll(other.deleted);
	}

	public List<Row> allRows() {
		List<Row> all = new ArrayList<>();
		tables.values().forEach(all::addAll);
		return all;
	}

	public String toString() {
		return allRows().toString();
	}
}
