/* Stand-in for the persistence framework's query API: a base table, joins, columns, criteria and range. */
package com.adventnet.ds.query;

import java.util.*;

public class SelectQuery {
	private final List<Table> tables = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private final List<Column> columns = new ArrayList<>();
	private Criteria criteria;
	private Range range;

	public SelectQuery(Table baseTable) {
		tables.add(baseTable);
	}

	public List<Table> getTableList() {
		return tables;
	}

	public void addJoin(Join join) {
		joins.add(join);
		tables.add(Table.getTable(join.getReferencedTable()));
	}

	public List<Join> getJoins() {
		return joins;
	}

	public void addSelectColumn(Column column) {
		if (!columns.contains(column)) {
			columns.add(column);
		}
	}

	public List<Column> getSelectColumns() {
		return columns;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Range getRange() {
		return range;
	}

	public void setRange(Range range) {
		this.range = range;
	}
}
