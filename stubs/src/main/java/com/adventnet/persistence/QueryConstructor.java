/* Stand-in for the persistence framework's query builder: each next table joins an earlier one through a declared foreign key. */
package com.adventnet.persistence;

import com.adventnet.ds.query.*;

import java.util.List;

public class QueryConstructor {

	public static SelectQuery get(List<String> tableNames, boolean[] leftJoins, Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQuery(Table.getTable(tableNames.get(0)));
		query.addSelectColumn(Column.getColumn(tableNames.get(0), "*"));
		for (int i = 1; i < tableNames.size(); i++) {
			String table = tableNames.get(i);
			Join join = null;
			for (int j = 0; j < i && join == null; j++) {
				join = DataAccess.getJoin(tableNames.get(j), table, leftJoins[i] ? Join.LEFT_JOIN : Join.INNER_JOIN);
			}
			if (join == null) {
				throw new DataAccessException("No foreign key joins " + table + " to the tables before it", 0);
			}
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.setCriteria(criteria);
		return query;
	}
}
