/* Stand-in for the v3 API framework host. */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Map;

public class UDFValueHandler {

	public static void appendTableToQuery(SelectQuery query, Field holder, boolean leftJoin) throws Exception {
		String base = query.getTableList().get(0).getTableName(), table = holder.getTableName();
		if (!query.getTableList().contains(Table.getTable(table))) {
			query.addJoin(new Join(base, table, new String[]{DataAccess.getPrimaryKey(base).get(0)}, new String[]{holder.getColumnName()}, leftJoin ? 1 : 2));
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
	}

	public static Map<String, Field> getDynamicFields(Field holder) {
		return holder.subFields;
	}
}
