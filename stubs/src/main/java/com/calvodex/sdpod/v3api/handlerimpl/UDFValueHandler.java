/* Stand-in for the v3 API framework host: the user-defined fields of a UDF holder field. */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Map;

public class UDFValueHandler {

	/** Joins the holder's table (holder column = the base table's key) and selects its columns. */
	public static void appendTableToQuery(SelectQuery query, Field holder, boolean leftJoin) throws Exception {
		if (query.getTableList().contains(Table.getTable(holder.getTableName()))) {
			return;
		}
		String base = query.getTableList().get(0).getTableName();
		query.addJoin(new Join(base, holder.getTableName(), new String[]{DataAccess.getPrimaryKey(base).get(0)}, new String[]{holder.getColumnName()}, leftJoin ? Join.LEFT_JOIN : Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(holder.getTableName(), "*"));
	}

	public static Map<String, Field> getDynamicFields(Field holder) {
		return holder.getSubFields();
	}
}
