/*
 * Pairs a prepared DML statement with its Statement. bind sets values in placeholder order through
 * JDBCStatements, execute runs the update and collects generated keys, and close closes the
 * prepared statement. Values must be bound before execute.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.stmt.Statement;

/**
 * A prepared DML statement whose binds are given by name; running it gives its update count and
 * the generated values of the statement's generated columns.
 */
public final class BindableCall implements AutoCloseable {
    private final PreparedStatement prepared;
    private final Statement statement;

    BindableCall(PreparedStatement prepared, Statement statement) {
        this.prepared = prepared;
        this.statement = statement;
    }

    public BindableCall bind(Map<String, Object> values) throws SQLException {
        JDBCStatements.bind(prepared, statement, values);
        return this;
    }

    public BindableCallResults execute() throws SQLException {
        int count = prepared.executeUpdate();
        Map<String, Object> generated = new LinkedHashMap<>();
        List<String> columns = statement.generatedColumns();
        // Keys are read only when the statement names generated columns. Only the first key row is
        // read, and it is matched to the columns by position: column i takes key column i+1.
        if (!columns.isEmpty()) {
            try (ResultSet keys = prepared.getGeneratedKeys()) {
                if (keys.next()) {
                    for (int i = 0; i < columns.size(); i++) {
                        generated.put(columns.get(i), keys.getObject(i + 1));
                    }
                }
            }
        }
        // The single count is wrapped in a one-element array. With no key row, or no generated
        // columns, the map is empty.
        return new BindableCallResults(new int[] {count}, generated);
    }

    @Override
    public void close() throws SQLException {
        prepared.close();
    }
}
