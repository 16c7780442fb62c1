/*
 * Copies the current row of a result set into a map keyed by column label.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads rows of result sets.
 */
public class ResultSets {

    /**
     * The current row's columns, by label in column order, with their JDBC values.
     */
    public Map<String, Object> columns(ResultSet rs) throws SQLException {
        // The result set must already be on a row; labels are kept as given, and a repeated label
        // keeps its first position but holds the last value.
        ResultSetMetaData meta = rs.getMetaData();
        Map<String, Object> columns = new LinkedHashMap<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            columns.put(meta.getColumnLabel(i), rs.getObject(i));
        }
        return columns;
    }
}
