/*
 * Pairs a prepared query with its Statement, so values bound by name are placed by position
 * through JDBCStatements.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.stmt.Statement;

/**
 * A prepared query whose binds are given by name.
 */
public final class BindableQuery implements AutoCloseable {
    private final PreparedStatement prepared;
    private final Statement statement;

    BindableQuery(PreparedStatement prepared, Statement statement) {
        this.prepared = prepared;
        this.statement = statement;
    }

    public BindableQuery bind(Map<String, Object> values) throws SQLException {
        JDBCStatements.bind(prepared, statement, values);
        return this;
    }

    public ResultSet executeQuery() throws SQLException {
        // Bind values before calling this. The ResultSet belongs to the caller; closing this query
        // closes the prepared statement, and under JDBC that also closes its open result set.
        return prepared.executeQuery();
    }

    @Override
    public void close() throws SQLException {
        prepared.close();
    }
}
