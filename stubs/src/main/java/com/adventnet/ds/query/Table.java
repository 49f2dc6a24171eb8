/* Stand-in for the persistence framework's query API (outside code that cannot be had). */
package com.adventnet.ds.query;

public class Table {
	private final String name;

	private Table(String name) {
		this.name = name;
	}

	public static Table getTable(String name) {
		return new Table(name);
	}

	public String getTableName() {
		return name;
	}

	public boolean equals(Object o) {
		return o instanceof Table && ((Table) o).name.equalsIgnoreCase(name);
	}

	public int hashCode() {
		return name.toLowerCase().hashCode();
	}

	public String toString() {
		return name;
	}
}
