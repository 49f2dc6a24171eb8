/*
 * Stand-in for the persistence framework's data access (outside code that cannot be had): it turns
 * queries and data objects into SQL with ? parameters and runs them on embedded H2. The database is
 * opened on first use and src/main/resources/schema.sql runs once per database.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.*;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.UserTransaction;

public class DataAccess {
	static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();
	private static final Map<String, List<String>> PRIMARY_KEYS = new ConcurrentHashMap<>();
	private static final Map<String, List<String>> COLUMNS = new ConcurrentHashMap<>();
	private static final Map<String, String[][]> FOREIGN_KEYS = Collections.synchronizedMap(new HashMap<>());
	private static final UserTransaction USER_TRANSACTION = new Transaction();
	private static boolean schemaReady;

	interface Work<T> {
		T run(Connection c) throws SQLException;
	}

	public static UserTransaction getUserTransaction() {
		return USER_TRANSACTION;
	}

	static synchronized Connection open() throws SQLException {
		Connection c = DriverManager.getConnection(ServiceDeskUtil.getSetting("db.url"), "sa", "");
		if (!schemaReady) {
			if (rows(c, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?", List.of("SDORGANIZATION")).get(0)[0].equals(0L)) {
				try (InputStream in = DataAccess.class.getResourceAsStream("/schema.sql")) {
					c.createStatement().execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				} catch (java.io.IOException e) {
					throw new SQLException(e);
				}
			}
			schemaReady = true;
		}
		return c;
	}

	static <T> T run(boolean write, Work<T> work) throws DataAccessException {
		try {
			Connection tx = TRANSACTION.get();
			if (tx != null) {
				return work.run(tx);
			}
			try (Connection c = open()) {
				if (!write) {
					return work.run(c);
				}
				c.setAutoCommit(false);
				try {
					T result = work.run(c);
					c.commit();
					return result;
				} catch (SQLException | RuntimeException e) {
					c.rollback();
					throw e;
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), "23505".equals(e.getSQLState()) ? 1001 : e.getErrorCode());
		}
	}

	static PreparedStatement prepare(Connection c, String sql, List<Object> params) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}

	static List<Object[]> rows(Connection c, String sql, List<Object> params) throws SQLException {
		try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
			List<Object[]> result = new ArrayList<>();
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					row[i] = rs.getObject(i + 1);
				}
				result.add(row);
			}
			return result;
		}
	}

	static int execute(Connection c, String sql, List<Object> params) throws SQLException {
		try (PreparedStatement ps = prepare(c, sql, params)) {
			return ps.executeUpdate();
		}
	}

	public static List<String> getPrimaryKey(String table) throws DataAccessException {
		return metadata(PRIMARY_KEYS, table, (md, t) -> md.getPrimaryKeys(null, null, t), "COLUMN_NAME");
	}

	public static List<String> getColumns(String table) throws DataAccessException {
		return metadata(COLUMNS, table, (md, t) -> md.getColumns(null, null, t, null), "COLUMN_NAME");
	}

	interface MetaQuery {
		ResultSet query(DatabaseMetaData md, String table) throws SQLException;
	}

	private static List<String> metadata(Map<String, List<String>> cache, String table, MetaQuery query, String column) throws DataAccessException {
		List<String> cached = cache.get(table.toUpperCase());
		if (cached != null) {
			return cached;
		}
		List<String> result = run(false, c -> {
			List<String> names = new ArrayList<>();
			try (ResultSet rs = query.query(c.getMetaData(), table.toUpperCase())) {
				while (rs.next()) {
					names.add(rs.getString(column));
				}
			}
			return names;
		});
		cache.put(table.toUpperCase(), result);
		return result;
	}

	static Join getJoin(String earlier, String table, int type) throws DataAccessException {
		String[][] key = foreignKey(table, earlier);
		if (key != null) {
			return new Join(earlier, table, key[1], key[0], type);
		}
		key = foreignKey(earlier, table);
		return key == null ? null : new Join(earlier, table, key[0], key[1], type);
	}

	/** The columns of table's first foreign key to referenced, and the referenced columns. */
	private static String[][] foreignKey(String table, String referenced) throws DataAccessException {
		String cacheKey = table.toUpperCase() + ">" + referenced.toUpperCase();
		if (FOREIGN_KEYS.containsKey(cacheKey)) {
			return FOREIGN_KEYS.get(cacheKey);
		}
		String[][] key = run(false, c -> {
			Map<String, List<String[]>> keys = new LinkedHashMap<>();
			try (ResultSet rs = c.getMetaData().getImportedKeys(null, null, table.toUpperCase())) {
				while (rs.next()) {
					if (rs.getString("PKTABLE_NAME").equalsIgnoreCase(referenced)) {
						keys.computeIfAbsent(rs.getString("FK_NAME"), k -> new ArrayList<>()).add(new String[]{rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME")});
					}
				}
			}
			if (keys.isEmpty()) {
				return null;
			}
			List<String[]> pairs = keys.values().iterator().next();
			return new String[][]{pairs.stream().map(p -> p[0]).toArray(String[]::new), pairs.stream().map(p -> p[1]).toArray(String[]::new)};
		});
		FOREIGN_KEYS.put(cacheKey, key);
		return key;
	}

	private static String fromClause(SelectQuery query, List<Object> params) {
		StringBuilder sql = new StringBuilder(" FROM ").append(query.getTableList().get(0).getTableName());
		for (Join join : query.getJoins()) {
			sql.append(join.toSQL());
		}
		if (query.getCriteria() != null) {
			sql.append(" WHERE ").append(query.getCriteria().toSQL(params));
		}
		return sql.toString();
	}

	private static String baseKey(SelectQuery query) throws DataAccessException {
		String base = query.getTableList().get(0).getTableName();
		return base + "." + getPrimaryKey(base).get(0);
	}

	public static DataObject get(String table, Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQuery(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	public static DataObject get(SelectQuery query) throws DataAccessException {
		String key = baseKey(query);
		return run(false, c -> {
			List<Object> params = new ArrayList<>();
			String from = fromClause(query, params);
			Range range = query.getRange();
			if (range != null && range.getNumberOfObjects() > 0) {
				List<Object> pageParams = new ArrayList<>(params);
				pageParams.add(range.getNumberOfObjects());
				pageParams.add(Math.max(range.getStartIndex() - 1, 0));
				List<Object[]> ids = rows(c, "SELECT DISTINCT " + key + from + " ORDER BY " + key + " LIMIT ? OFFSET ?", pageParams);
				if (ids.isEmpty()) {
					return new DataObject();
				}
				from += (query.getCriteria() == null ? " WHERE " : " AND ") + key + " IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
				ids.forEach(id -> params.add(id[0]));
			}
			List<String> columns = new ArrayList<>();
			for (Column column : query.getSelectColumns()) {
				columns.add(column.toString());
			}
			if (columns.isEmpty()) {
				query.getTableList().forEach(t -> columns.add(t.getTableName() + ".*"));
			}
			try (PreparedStatement ps = prepare(c, "SELECT " + String.join(",", columns) + from + " ORDER BY " + key, params); ResultSet rs = ps.executeQuery()) {
				return read(rs, query.getTableList());
			} catch (DataAccessException e) {
				throw new SQLException(e);
			}
		});
	}

	private static DataObject read(ResultSet rs, List<Table> tables) throws SQLException, DataAccessException {
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		String[] tableOf = new String[n + 1];
		for (int i = 1; i <= n; i++) {
			for (Table t : tables) {
				if (t.getTableName().equalsIgnoreCase(md.getTableName(i))) {
					tableOf[i] = t.getTableName();
				}
			}
		}
		DataObject dobj = new DataObject();
		Set<String> seen = new HashSet<>();
		while (rs.next()) {
			Map<String, Row> line = new LinkedHashMap<>();
			for (int i = 1; i <= n; i++) {
				line.computeIfAbsent(tableOf[i], Row::new).values.put(md.getColumnLabel(i), rs.getObject(i));
			}
			for (Row row : line.values()) {
				List<Object> identity = new ArrayList<>();
				for (String pk : getPrimaryKey(row.getTableName())) {
					if (row.values.containsKey(pk)) {
						identity.add(row.values.get(pk));
					}
				}
				if (identity.isEmpty()) {
					identity.addAll(row.values.values());
				}
				if (identity.stream().allMatch(v -> v == null) || !seen.add(row.getTableName() + identity)) {
					continue;
				}
				row.markStored();
				dobj.addRow(row);
			}
		}
		return dobj;
	}

	public static long getCount(SelectQuery query) throws DataAccessException {
		String key = baseKey(query);
		return run(false, c -> {
			List<Object> params = new ArrayList<>();
			String from = fromClause(query, params);
			return ((Number) rows(c, "SELECT COUNT(DISTINCT " + key + ")" + from, params).get(0)[0]).longValue();
		});
	}

	public static DataObject add(DataObject dobj) throws DataAccessException {
		return update(dobj);
	}

	/** Deletes removed rows, inserts added rows and updates changed rows by primary key. */
	public static DataObject update(DataObject dobj) throws DataAccessException {
		fillGeneratedValues(dobj);
		run(true, c -> {
			List<Row> deleted = new ArrayList<>(dobj.deleted);
			Collections.reverse(deleted);
			for (Row row : deleted) {
				List<Object> params = new ArrayList<>();
				execute(c, "DELETE FROM " + row.getTableName() + keyClause(row, params), params);
			}
			for (Row row : dobj.allRows()) {
				List<Object> params = new ArrayList<>(row.values.values());
				if (row.isNew()) {
					execute(c, "INSERT INTO " + row.getTableName() + " (" + String.join(",", row.values.keySet()) + ") VALUES ("
							+ String.join(",", Collections.nCopies(params.size(), "?")) + ")", params);
				} else if (row.isChanged()) {
					execute(c, "UPDATE " + row.getTableName() + " SET " + String.join("=?,", row.values.keySet()) + "=?" + keyClause(row, params), params);
				}
			}
			return null;
		});
		Set<String> written = new HashSet<>();
		dobj.deleted.forEach(row -> written.add(row.getTableName()));
		dobj.allRows().stream().filter(row -> row.isNew() || row.isChanged()).forEach(row -> written.add(row.getTableName()));
		com.adventnet.servicedesk.util.CacheUtil.tablesWritten(written);
		dobj.deleted.clear();
		dobj.allRows().forEach(Row::markStored);
		return dobj;
	}

	private static String keyClause(Row row, List<Object> params) throws SQLException {
		try {
			List<String> conditions = new ArrayList<>();
			for (String pk : getPrimaryKey(row.getTableName())) {
				conditions.add(pk + "=?");
				params.add(row.original.get(pk));
			}
			return " WHERE " + String.join(" AND ", conditions);
		} catch (DataAccessException e) {
			throw new SQLException(e);
		}
	}

	public static int delete(Criteria criteria) throws DataAccessException {
		int count = run(true, c -> {
			List<Object> params = new ArrayList<>();
			String where = criteria.toSQL(params);
			return execute(c, "DELETE FROM " + criteria.getColumn().getTableAlias() + " WHERE " + where, params);
		});
		com.adventnet.servicedesk.util.CacheUtil.tablesWritten(List.of(criteria.getColumn().getTableAlias()));
		return count;
	}

	/** A new row's empty single-column key gets the next id, which the other new rows share whose foreign key of that name points at it. */
	public static DataObject fillGeneratedValues(DataObject dobj) throws DataAccessException {
		List<Row> rows = dobj.allRows();
		for (Row row : rows) {
			List<String> pk = getPrimaryKey(row.getTableName());
			if (!row.isNew() || pk.size() != 1 || row.get(pk.get(0)) != null) {
				continue;
			}
			Object id = run(false, c -> rows(c, "SELECT NEXT VALUE FOR ID_SEQ", List.of()).get(0)[0]);
			for (Row other : rows) {
				String[][] key = other == row || !other.isNew() || other.get(pk.get(0)) != null ? null : foreignKey(other.getTableName(), row.getTableName());
				if (other == row || (key != null && List.of(key[0]).contains(pk.get(0)))) {
					other.set(pk.get(0), id);
				}
			}
		}
		return dobj;
	}
}
