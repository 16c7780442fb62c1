/*
 * Prepares encoded SQL on a connection and binds named values to the placeholders in the order
 * they appear.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.datatypes.DataValue;

/**
 * Runs statements over JDBC: each placeholder is bound, in order, to the value of its name.
 */
@Provides
@ApplicationScoped
public class JDBCStatements {

    public BindableQuery query(Connection conn, Statement statement) throws SQLException {
        return new BindableQuery(conn.prepareStatement(Statement.encode(statement)), statement);
    }

    public BindableCall call(Connection conn, Statement statement) throws SQLException {
        String sql = Statement.encode(statement);
        // When generated columns are named, they are passed to prepareStatement so the driver
        // returns their values as generated keys.
        PreparedStatement prepared = statement.generatedColumns().isEmpty() ? conn.prepareStatement(sql)
                : conn.prepareStatement(sql, statement.generatedColumns().toArray(new String[0]));
        return new BindableCall(prepared, statement);
    }

    static void bind(PreparedStatement prepared, Statement statement, Map<String, Object> values)
            throws SQLException {
        // Binding walks the placeholders in text order, so a name used twice is bound twice: in "a
        // = :x or b = :x", positions 1 and 2 both take x's value.
        int index = 1;
        for (String name : statement) {
            Object value = values.get(name);
            // A DataValue is unwrapped to its typed value before it is bound.
            if (value instanceof DataValue dataValue) {
                value = dataValue.getTypedValue();
            }
            // A name missing from the map and a null value both bind SQL NULL, typed as VARCHAR.
            if (value == null) {
                prepared.setNull(index++, Types.VARCHAR);
            } else {
                prepared.setObject(index++, value);
            }
        }
    }
}
