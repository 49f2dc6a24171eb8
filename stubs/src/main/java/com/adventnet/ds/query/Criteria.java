/* Stand-in for the persistence framework's query API: a condition turned into SQL with ? parameters. */
package com.adventnet.ds.query;

import java.util.*;

public class Criteria {
	public static final int EQUAL = 0;
	public static final int NOT_EQUAL = 1;
	public static final int IN = 8;

	private Column column;
	private Object value;
	private int comparator;
	private Criteria left;
	private Criteria right;
	private String operator;

	public Criteria(Column column, Object value, int comparator) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
	}

	private Criteria(Criteria left, String operator, Criteria right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Criteria and(Criteria other) {
		return new Criteria(this, " AND ", other);
	}

	public Criteria or(Criteria other) {
		return new Criteria(this, " OR ", other);
	}

	public Column getColumn() {
		return left != null ? left.getColumn() : column;
	}

	public String toSQL(List<Object> params) {
		if (left != null) {
			return "(" + left.toSQL(params) + operator + right.toSQL(params) + ")";
		}
		String col = column.toString();
		if (comparator == IN) {
			Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
			if (values.isEmpty()) {
				return "1=0";
			}
			params.addAll(values);
			return col + " IN (" + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")";
		}
		if (value == null) {
			return col + (comparator == NOT_EQUAL ? " IS NOT NULL" : " IS NULL");
		}
		params.add(value);
		return comparator == NOT_EQUAL ? "(" + col + " <> ? OR " + col + " IS NULL)" : col + " = ?";
	}
}
