/*
 * Runs a query plan against the injected connection and streams the result rows as a JSON response
 * document to a writer. The row cap is read from configuration once, when the object is built.
 * Each execute call renders the plan's statement, binds the plan's values and runs the query. It
 * then hands the open result set to ObjectQueryRows.write with that cap.
 */
package oracle.dbtools.baas.sqlexec.utils;

import jakarta.inject.Inject;

import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Executes Object QBE query plans as BaaS response documents.
 */
@Provides
public class ObjectQueryExecutor {
    private final Connection conn;
    private final Statements statements;
    private final JDBCStatements jdbc;
    private final int responseMaxRows;

    @Inject
    public ObjectQueryExecutor(Connection conn, Statements statements, JDBCStatements jdbc,
            SecureConfiguration conf) {
        this.conn = conn;
        this.statements = statements;
        this.jdbc = jdbc;
        // Fixed for the life of this instance, so configuration changes made after construction do
        // not affect it.
        this.responseMaxRows = ObjectQueryRows.maxRows(conf);
    }

    public void execute(QueryPlan plan, Writer writer) throws SQLException {
        // Both resources close when writing finishes or throws; the result set is declared second,
        // so it closes before the query.
        try (BindableQuery query = jdbc.query(conn, plan.statement(statements)).bind(plan.values());
                ResultSet resultSet = query.executeQuery()) {
            ObjectQueryRows.write(resultSet, plan, responseMaxRows, writer);
        }
    }
}
