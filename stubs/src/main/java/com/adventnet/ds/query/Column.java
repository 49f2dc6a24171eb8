/* Stand-in for the persistence framework's query API (outside code that cannot be had). */
package com.adventnet.ds.query;

public class Column {
	private final String table;
	private final String name;

	private Column(String table, String name) {
		this.table = table;
		this.name = name;
	}

	public static Column getColumn(String table, String column) {
		return new Column(table, column);
	}

	public String getTableAlias() {
		return table;
	}

	public String getColumnName() {
		return name;
	}

	public boolean equals(Object o) {
		return o instanceof Column && toString().equalsIgnoreCase(o.toString());
	}

	public int hashCode() {
		return toString().toLowerCase().hashCode();
	}

	public String toString() {
		return table + "." + name;
	}
}
