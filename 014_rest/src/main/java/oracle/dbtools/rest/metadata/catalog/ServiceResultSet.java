/*
 * Presents a list of MetadataLoader.Service objects as a read-only JDBC ResultSet, one row per
 * service, so result-set readers can consume in-memory service metadata. One constructor takes a
 * column list and connection for index lookups and metadata; the other takes an OrdsModule plus an
 * optional database row and builds nested MapResultSet tables (PARAMS, DV_PKS, PATTERNS) that are
 * returned as column values. next() advances a cursor starting at -1, and every column read uses
 * the service at that cursor, so next() must come before any read. Typed getters funnel into
 * getObject(String), which maps labels to service fields.
 */
package oracle.dbtools.rest.metadata.catalog;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.rest.metadata.catalog.swagger.NullResultSetMetaData;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;

public class ServiceResultSet extends NullResultSet {

	/**
	 * Row-listing form: columns fixes the order for index lookups and metadata, and con backs
	 * getStatement. No nested tables are built, so table columns and PRIVILEGE_MAPPINGS read as
	 * null.
	 */
	public ServiceResultSet(List<MetadataLoader.Service> services, Connection con, List<String> columns) {
		this.services = services;
		this.privilegeMappings = null;
		this.connection = con;
		this.columnNames = columns;
		this.jsonSchema = null;
	}

	/**
	 * Module form: no column list is set, so reads here go by label.
	 */
	public ServiceResultSet(MetadataLoader.OrdsModule module, ResultSet rs, boolean dbSupportsJsonColumns) throws SQLException {
		this.services = module.services();
		this.privilegeMappings = module.privilegeMappings();
		this.connection = null;
		this.columnNames = null;
		String jsonSchema = null;
		// With JSON column support, only the first row is read, giving JSON_SCHEMA and nested
		// cursors for DV_PKS and PARAMS; without it, rs itself is the PARAMS table.
		if(rs != null) {
			if(dbSupportsJsonColumns) {
				if(rs.next()) {
					jsonSchema = rs.getString("JSON_SCHEMA");
					// Try-with-resources closes the nested cursor once it has been wrapped.
					try (ResultSet s = (ResultSet)rs.getObject(TABLE_DV_PKS)) {
						this.tables.put(TABLE_DV_PKS, new MapResultSet(s));
					}
					try (ResultSet s = (ResultSet)rs.getObject(TABLE_PARAMS)) {
						this.tables.put(TABLE_PARAMS, new MapResultSet(s));
					}
				}
			} else {
				this.tables.put(TABLE_PARAMS, new MapResultSet(rs));
			}
		}
		this.jsonSchema = jsonSchema;
		// Needs privilegeMappings assigned first, since patternResultSet iterates over it.
		setPatterns();
	}
	
	public static MapResultSet patternResultSet(List<MetadataLoader.PrivilegeMapping> privilegeMappings) {
		List<Map<String, Object>> patterns = new ArrayList<>();
		for(MetadataLoader.PrivilegeMapping pm: privilegeMappings) {
			for(String p: pm.patterns()) {
				patterns.add(Map.of("PATTERN", p));
			}
		}
		return new MapResultSet(patterns);
	}
	
	private void setPatterns() {
		this.tables.put(TABLE_PATTERNS, patternResultSet(privilegeMappings));
	}

	@Override
	public boolean next() throws SQLException {
		// With two services, successive calls return true, true, false as the cursor goes 0, 1, 2.
		return ++cursor < services.size();
	}

	@Override
	public Statement getStatement() throws SQLException {
		return connection.createStatement();
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		// Goes through the type-checked path; the label overload casts directly, so a wrong type
		// there gives ClassCastException instead.
		return getObject(columnIndex, Timestamp.class);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return (Timestamp)getObject(columnLabel);
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		// JDBC indexes are 1-based, so 0 or anything past the column count is rejected.
		if(columnIndex < 1 || columnIndex > columnNames.size()) {
			throw new SQLException("Invalid column index.");
		}
		return getObject(columnNames.get(columnIndex - 1));
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		Object r;
		// Labels are upper-cased first, so "name" and "NAME" match alike; unknown labels give null
		// rather than an error.
		switch (columnLabel.toUpperCase()) {
		case "NAME":
			r = services.get(cursor).name();
			break;
		case "MODULE_ID":
			r = services.get(cursor).moduleId();
			break;
		case "BASE_PATH":
			r = services.get(cursor).basePath();
			break;
		case "PATTERN":
			r = services.get(cursor).pattern();
			break;
		case "SOURCE":
			r = services.get(cursor).source();
			break;
		case "SOURCE_TYPE":
			r = services.get(cursor).sourceType();
			break;
		case "TYPE":
			r = services.get(cursor).objectType() == null ? null : services.get(cursor).objectType().name();
			break;
		case "METHOD":
			r = services.get(cursor).method().name();
			break;
		case TABLE_PATTERNS:
		case TABLE_PARAMS:
		case TABLE_DV_PKS:
			// Nested tables are keyed in upper case, matching the constants.
			r = getTable(columnLabel.toUpperCase());
			break;
		case "PARSING_SCHEMA":
			r = getParsingSchema();
			break;
		case "PRIVILEGE_MAPPINGS":
			r = privilegeMappings;
			break;
		// An empty service list gives false, although allMatch on an empty stream alone would give
		// true.
		case "MODULE_DIRECTLY_PROTECTED":
			// A module is protected as a whole when each of its handlers names a privilege.
			r = !services.isEmpty() && services.stream().allMatch(s -> s.privileges() != null && !s.privileges().isEmpty());
			break;
		case "JSON_SCHEMA":
			r = jsonSchema;
			break;
		default:
			r = null;
		}
		return r;
	}

	/**
	 * Hands out the same MapResultSet instance each time, rewound, so concurrent readers would
	 * share one cursor. Tables the constructor never built give null.
	 */
	private ResultSet getTable(String key) {
		MapResultSet t = tables.get(key);
		if (t == null)
			return null;
		// Reset the cursor to the start.
		t.beforeFirst();
		return t;
	}

	/**
	 * Takes PARSING_SCHEMA from the first PARAMS row; no table or no rows gives null.
	 */
	private String getParsingSchema() throws SQLException {
		ResultSet r = getTable(TABLE_PARAMS);
		if (r != null && r.next()) {
			return r.getString("PARSING_SCHEMA");
		}
		return null;
	}

	@Override
	public RowId getRowId(int rowNumber) {
		// Packs rowNumber big-endian into four bytes; 258 gives {0, 0, 1, 2}. The lambda supplies
		// RowId's getBytes.
		return () -> {
			byte[] rowId = new byte[4];
			rowId[0] = (byte) (rowNumber >> 24);
			rowId[1] = (byte) (rowNumber >> 16);
			rowId[2] = (byte) (rowNumber >> 8);
			rowId[3] = (byte) (rowNumber);
			return rowId;
		};
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		return getObject(columnLabel, String.class);
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return getObject(columnLabel, BigDecimal.class);
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		// Unboxes the value, so a null column throws NullPointerException.
		return getObject(columnLabel, Integer.class).intValue();
	}

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		// MODULE_DIRECTLY_PROTECTED always yields a non-null Boolean and works here.
		return getObject(columnLabel, Boolean.class).booleanValue();
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		Object o = getObject(columnIndex);
		// Unlike getString(String), any non-null value is turned into text with toString instead
		// of needing to be a String.
		return o == null ? null : o.toString();
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		// Null passes through; a value of another type, such as the List from PRIVILEGE_MAPPINGS
		// read as String, throws IllegalArgumentException.
		Object o = getObject(columnLabel);
		T r;
		if (o == null)
			r = null;
		else if (type.isInstance(o))
			r = type.cast(o);
		else
			throw new IllegalArgumentException("Invalid object type %s for column %s".formatted(type.getName(), columnLabel));
		return r;
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return getObject(columnNames.get(columnIndex - 1), type);
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// Reports every column as a non-null VARCHAR2 of ORDS.ORDS_SERVICES whatever the value's
		// real type; count and names come from columnNames.
		return new NullResultSetMetaData() {

			@Override
			public int getColumnCount() {
				return columnNames.size();
			}

			@Override
			public int isNullable(int column) {
				return ResultSetMetaData.columnNoNulls;
			}

			@Override
			public String getColumnLabel(int column) {
				return columnNames.get(column - 1);
			}

			@Override
			public String getColumnName(int column) {
				return columnNames.get(column - 1);
			}

			@Override
			public String getSchemaName(int column) {
				return "ORDS";
			}

			@Override
			public String getTableName(int column) {
				return "ORDS_SERVICES";
			}

			@Override
			public int getColumnType(int column) {
				return Types.VARCHAR;
			}

			@Override
			public String getColumnTypeName(int column) {
				return "VARCHAR2";
			}
		};
	}

	private static final String TABLE_PATTERNS = "PATTERNS";
	private static final String TABLE_PARAMS = "PARAMS";
	private static final String TABLE_DV_PKS = "DV_PKS";
	private final List<MetadataLoader.Service> services;
	private final List<MetadataLoader.PrivilegeMapping> privilegeMappings;
	private final Map<String, MapResultSet> tables = new HashMap<>();
	private final Connection connection;
	private final List<String> columnNames;
	private final String jsonSchema;
	private int cursor = -1;
}
