/*
 * Keeps a list of row maps and an index into it, giving a forward cursor that can be rewound. Rows
 * come either ready-made or copied from an open ResultSet through copy. Only next, beforeFirst and
 * the label forms of getObject and getString read this data; every other method answers as
 * NullResultSet does.
 */
package oracle.dbtools.rest.metadata.catalog;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A result set held in memory: one map a row, from column label to value. Labels match
 * case-insensitively; an unknown label reads null.
 */
public class MapResultSet extends NullResultSet {
	private final List<Map<String, Object>> rows;
	/**
	 * -1 means before the first row. next moves the index first and then compares, so with two
	 * rows it goes 0 true, 1 true, 2 false.
	 */
	private int cursor = -1;

	public MapResultSet(List<Map<String, Object>> rows) {
		this.rows = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			Map<String, Object> copy = new HashMap<>();
			// Upper-casing with Locale.ROOT makes lookups ignore case whatever the default locale.
			// Two labels that differ only in case end up as one key.
			row.forEach((label, value) -> copy.put(label.toUpperCase(Locale.ROOT), value));
			this.rows.add(copy);
		}
	}

	/**
	 * Copies the rest of the rows of a result set, which is left open.
	 */
	public MapResultSet(ResultSet rs) throws SQLException {
		this(copy(rs));
	}

	private static List<Map<String, Object>> copy(ResultSet rs) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<>();
		ResultSetMetaData meta = rs.getMetaData();
		while (rs.next()) {
			Map<String, Object> row = new HashMap<>();
			for (int i = 1; i <= meta.getColumnCount(); ++i) {
				// Keyed by column label, so a query alias becomes the key, and a repeated label
				// keeps the later column's value.
				row.put(meta.getColumnLabel(i), rs.getObject(i));
			}
			rows.add(row);
		}
		return rows;
	}

	@Override
	public boolean next() {
		return ++cursor < rows.size();
	}

	@Override
	public void beforeFirst() {
		cursor = -1;
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		// Before the first next, or once next has answered false, no row is current, so this
		// throws rather than answering null.
		if (cursor < 0 || cursor >= rows.size()) {
			throw new SQLException("No current row.");
		}
		return rows.get(cursor).get(columnLabel.toUpperCase(Locale.ROOT));
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		Object value = getObject(columnLabel);
		return value == null ? null : value.toString();
	}
}
