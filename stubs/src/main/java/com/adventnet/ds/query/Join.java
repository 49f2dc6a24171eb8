/* Stand-in for the persistence framework's query API (outside code that cannot be had). */
package com.adventnet.ds.query;

public class Join {
	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final String table1;
	private final String table2;
	private final String[] columns1;
	private final String[] columns2;
	private final int type;

	public Join(String table1, String table2, String[] columns1, String[] columns2, int type) {
		this.table1 = table1;
		this.table2 = table2;
		this.columns1 = columns1;
		this.columns2 = columns2;
		this.type = type;
	}

	public String getReferencedTable() {
		return table2;
	}

	public String toSQL() {
		StringBuilder sql = new StringBuilder(type == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(table2).append(" ON ");
		for (int i = 0; i < columns1.length; i++) {
			sql.append(i > 0 ? " AND " : "").append(table1).append('.').append(columns1[i]).append('=').append(table2).append('.').append(columns2[i]);
		}
		return sql.toString();
	}
}
