/*
 * Runs a write plan's statements over one JDBC connection and writes either a JSON success object
 * with a row count or the affected rows read back as JSON. When rows are returned, execute
 * requires a connection with autocommit off, sets a savepoint and buffers the response in memory.
 * It rolls back to that savepoint if any step fails, so the caller's writer receives output only
 * after every step has succeeded. Generated keys and ROWIDs from the statements are copied into
 * the return query's bind map, so that query can only run after all statements have executed. A
 * single 45-second budget, measured with the injected clock, is checked between the steps of a
 * returning operation.
 */
package oracle.dbtools.baas.sqlexec.utils;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Savepoint;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.jdbc.OraclePreparedStatement;

/**
 * Executes SQL-only write plans and optionally re-reads affected rows as JSON.
 *
 */
@Provides
public class ObjectWriteExecutor {
  /**
   * Wall-clock budget for one returning operation; plans that do not return rows are never timed
   * against it.
   */
  private static final long OPERATION_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(45);

  private final Connection conn;
  private final Statements statements;
  private final JDBCStatements jdbc;
  /**
   * Row cap passed to ObjectQueryRows.write for every JSON row response.
   */
  private final int responseMaxRows;
  /**
   * Per-statement JDBC timeout in seconds, applied only to statements this class prepares itself;
   * a negative value leaves the driver default in place.
   */
  private final int statementTimeoutSeconds;
  /**
   * Clock for the operation budget; the package-local constructor accepts any supplier in place of
   * System::nanoTime.
   */
  private final LongSupplier nanoTime;

  // Injected constructor using the configured JDBC statement timeout.
  @Inject
  public ObjectWriteExecutor(final Connection conn, final Statements statements,
      final JDBCStatements jdbc, final SecureConfiguration conf,
      @Named("jdbc.statementTimeout") final TimeDuration statementTimeout) {
    this(conn, statements, jdbc, conf, statementTimeout, System::nanoTime);
  }

  ObjectWriteExecutor(final Connection conn, final Statements statements,
      final JDBCStatements jdbc, final SecureConfiguration conf,
      final TimeDuration statementTimeout, final LongSupplier nanoTime) {
    this.conn = conn;
    this.statements = statements;
    this.jdbc = jdbc;
    this.responseMaxRows = ObjectQueryRows.maxRows(conf);
    // toIntExact throws ArithmeticException if the configured number of seconds does not fit in an
    // int, so construction fails instead of truncating the value.
    this.statementTimeoutSeconds = Math.toIntExact(statementTimeout.convertTo(TimeUnit.SECONDS));
    this.nanoTime = nanoTime;
  }

  // Convenience constructor with a default 900-second statement timeout.
  public ObjectWriteExecutor(final Connection conn, final Statements statements,
      final JDBCStatements jdbc, final SecureConfiguration conf) {
    this(conn, statements, jdbc, conf, new TimeDuration(900, TimeUnit.SECONDS));
  }

  /**
   * Skips configuration entirely: the row cap is fixed at 10000 and the statement timeout at 900
   * seconds.
   */
  public ObjectWriteExecutor(final Connection conn, final Statements statements,
      final JDBCStatements jdbc) {
    this.conn = conn;
    this.statements = statements;
    this.jdbc = jdbc;
    this.responseMaxRows = 10000;
    this.statementTimeoutSeconds = 900;
    this.nanoTime = System::nanoTime;
  }

  // Writes either a success object or the written rows; returning rows runs under a savepoint that
  // is rolled back on failure.
  public void execute(final WritePlan plan, final Writer writer) throws IOException, SQLException {
    if (!plan.returnRows()) {
      // A started value of 0 is harmless here because executeStatements only checks the timeout
      // when the plan returns rows.
      executeStatements(plan, writer, 0);
      return;
    }

    final long started = this.nanoTime.getAsLong();
    final boolean autoCommit = this.conn.getAutoCommit();
    // Under autocommit each statement would commit on its own, so rolling back to the savepoint
    // could not undo earlier writes; such connections are rejected before anything runs.
    if (autoCommit) {
      throw new SQLException("Returning written rows requires a transaction");
    }
    // Rolling back to this savepoint undoes only this operation's writes and keeps earlier work in
    // the surrounding transaction.
    final Savepoint savepoint = this.conn.setSavepoint();
    try {
      final StringWriter response = new StringWriter();
      checkOperationTimeout(started);
      // A DML RETURNING statement takes precedence: the rows come back from the write itself, and
      // the plan's statement list is not run.
      if (plan.dmlReturningStatement() != null) {
        executeReturning(plan.dmlReturningStatement(), response, started);
      } else {
        executeStatements(plan, response, started);
      }
      // Checking again after the write means an operation that finished late is rolled back
      // instead of reported as a success.
      checkOperationTimeout(started);
      writer.write(response.toString());
    } catch (final SQLException | IOException | RuntimeException e) {
      try {
        this.conn.rollback(savepoint);
      } catch (final SQLException rollbackFailure) {
        // The rollback failure is attached as suppressed, so the original cause is still what
        // propagates.
        e.addSuppressed(rollbackFailure);
      }
      throw e;
    }
  }

  // Statements execute in order; generated values are collected for the follow-up return query.
  private void executeStatements(final WritePlan plan, final Writer writer, final long started)
      throws IOException, SQLException {
    int rowsAffected = 0;
    for (final WriteStatement statement : plan.statements()) {
      if (plan.returnRows()) {
        checkOperationTimeout(started);
      }
      // Statements with a generated ROWID binding read it back through JDBC generated keys.
      if (statement.generatedBindings().containsKey("ROWID")) {
        // Update counts from the ROWID path count toward the same total as ordinary statements.
        rowsAffected += executeRowidInsert(statement, plan.returnRowsQuery());
      } else {
        try (final BindableCall call = this.jdbc.call(this.conn, statement.statement(this.statements))) {
          call.bind(statement.values());
          final BindableCallResults results = call.execute();
          rowsAffected += rowsAffected(results);
          bindGeneratedValues(statement, results, plan.returnRowsQuery());
        }
      }
      if (plan.returnRows()) {
        checkOperationTimeout(started);
      }
    }

    // A negative expectation disables this check. For example, an upsert of 3 rows whose MERGE
    // reports 2 fails here; when rows are being returned, the exception reaches execute's rollback
    // handler.
    if (plan.expectedRowsAffected() >= 0 && rowsAffected != plan.expectedRowsAffected()) {
      throw new SQLException("Not all requested rows were written");
    }

    if (plan.returnRows()) {
      checkOperationTimeout(started);
      // This query runs last because its binds were filled in by executeRowidInsert or
      // bindGeneratedValues during the loop above.
      try (final BindableQuery query = this.jdbc.query(this.conn,
          plan.returnRowsQuery().statement(this.statements)).bind(plan.returnRowsQuery().values());
          final ResultSet resultSet = query.executeQuery()) {
        checkOperationTimeout(started);
        ObjectQueryRows.write(resultSet, plan.returnRowsQuery(), this.responseMaxRows, writer);
      }
    } else {
      // For a response property named rowsMerged and 3 affected rows, this writes
      // {"success":true,"rowsMerged":3}.
      writer.write(success(plan.successResponse(), rowsAffected).toString());
    }
  }

  // Executes the insert and stores the generated ROWID as a string in the return query's binds.
  private int executeRowidInsert(final WriteStatement insert, final QueryPlan returnRowsQuery)
      throws SQLException {
    final Statement stmt = insert.statement(this.statements);
    // RETURN_GENERATED_KEYS makes the driver report the inserted row's identifier; only the first
    // column of the first key row is read.
    try (PreparedStatement prepared = this.conn.prepareStatement(Statement.encode(stmt),
        java.sql.Statement.RETURN_GENERATED_KEYS)) {
      applyStatementTimeout(prepared);
      int index = 1;
      // The iteration order of the statement's parameter names sets JDBC positions 1..n, and each
      // value is looked up by its name.
      for (final String name : stmt) {
        JDBCInboundBinder.bind(prepared, index++, stmt.parameter(name), insert.values().get(name));
      }
      final int updateCount = prepared.executeUpdate();
      try (ResultSet keys = prepared.getGeneratedKeys()) {
        // A missing or null key fails the write, so the return query never runs with an unset
        // bind.
        if (!keys.next() || keys.getObject(1) == null) {
          throw new SQLException("Unable to identify an inserted row");
        }
        returnRowsQuery.values().put(insert.generatedBindings().get("ROWID"),
            keys.getObject(1).toString());
      }
      return updateCount;
    }
  }

  /**
   * The casts to OraclePreparedStatement here and in bind require the prepared statement to be an
   * Oracle driver statement.
   */
  private void executeReturning(final DmlReturningStatement statement, final Writer writer,
      final long started) throws SQLException {
    final Statement stmt = statement.statement(this.statements);
    try (PreparedStatement prepared = this.conn.prepareStatement(Statement.encode(stmt))) {
      applyStatementTimeout(prepared);
      bind(prepared, stmt, statement);
      checkOperationTimeout(started);
      prepared.executeUpdate();
      checkOperationTimeout(started);
      // This result set holds the values of the parameters registered as return parameters in
      // bind.
      try (ResultSet returned = ((OraclePreparedStatement) prepared).getReturnResultSet()) {
        ObjectQueryRows.write(returned, statement.projection(), this.responseMaxRows, writer);
      }
    }
  }

  private void checkOperationTimeout(final long started) throws SQLTimeoutException {
    // Subtracting nanoTime readings stays correct across numeric wraparound; reaching exactly 45
    // seconds already counts as a timeout.
    if (this.nanoTime.getAsLong() - started >= OPERATION_TIMEOUT_NANOS) {
      throw new SQLTimeoutException("Object write operation exceeded the 45-second timeout");
    }
  }

  private void applyStatementTimeout(final PreparedStatement statement) throws SQLException {
    // A zero value is passed through, and for setQueryTimeout zero means no limit.
    if (this.statementTimeoutSeconds >= 0) {
      statement.setQueryTimeout(this.statementTimeoutSeconds);
    }
  }

  // Binds input values; parameters without a value are registered as RETURNING outputs.
  private static void bind(final PreparedStatement prepared, final Statement statement,
      final DmlReturningStatement returningStatement) throws SQLException {
    // index advances for every parameter, input or output, so it tracks the placeholder position;
    // returningIndex advances only for outputs. For parameters A (bound), B and C (unbound): A is
    // input 1, B registers returningColumn(0) at 2, C registers returningColumn(1) at 3.
    int index = 1;
    int returningIndex = 0;
    final Map<String, Object> values = returningStatement.values();
    for (final String parameterName : statement) {
      // containsKey rather than a null check, so a parameter mapped to null is still bound as an
      // input.
      if (values.containsKey(parameterName)) {
        JDBCInboundBinder.bind(prepared, index, statement.parameter(parameterName),
            values.get(parameterName));
      } else {
        ((OraclePreparedStatement) prepared).registerReturnParameter(index,
            sqlType(returningStatement.returningColumn(returningIndex++)));
      }
      index++;
    }
  }

  /**
   * Maps column metadata to a JDBC type code for registerReturnParameter. The JSON and VECTOR
   * flags win first, then the substring tests run in order, and anything unmatched falls back to
   * VARCHAR. For example, VARCHAR2 and NCHAR match CHAR, BINARY_FLOAT maps to NUMERIC,
   * TIMESTAMP(6) WITH TIME ZONE maps to TIMESTAMP, and LONG RAW maps to BINARY.
   */
  private static int sqlType(final ColumnMetadata column) {
    final String dataType = column.dataType().toUpperCase(Locale.ROOT);
    if (column.json()) {
      // Oracle JSON type code
      return 2016;
    }
    if (column.vector()) {
      // Oracle VECTOR type code
      return -105;
    }
    if (dataType.contains("CHAR") || "ROWID".equals(dataType) || "UROWID".equals(dataType)) {
      return JDBCType.VARCHAR.getVendorTypeNumber();
    }
    if ("NUMBER".equals(dataType) || "DECIMAL".equals(dataType) || "INTEGER".equals(dataType)
        || dataType.startsWith("BINARY_")) {
      return JDBCType.NUMERIC.getVendorTypeNumber();
    }
    if ("DATE".equals(dataType)) {
      return JDBCType.DATE.getVendorTypeNumber();
    }
    if (dataType.startsWith("TIMESTAMP")) {
      return JDBCType.TIMESTAMP.getVendorTypeNumber();
    }
    if (dataType.contains("CLOB")) {
      return JDBCType.CLOB.getVendorTypeNumber();
    }
    if (dataType.contains("BLOB")) {
      return JDBCType.BLOB.getVendorTypeNumber();
    }
    if (dataType.contains("RAW")) {
      return JDBCType.BINARY.getVendorTypeNumber();
    }
    return JDBCType.VARCHAR.getVendorTypeNumber();
  }

  // Copies generated values into the follow-up return query's binds; ROWIDs are passed as strings.
  private static void bindGeneratedValues(final WriteStatement statement,
      final BindableCallResults results, final QueryPlan returnRowsQuery) throws SQLException {
    // Without a return query there is nowhere to store generated values, so they are dropped.
    if (returnRowsQuery == null) {
      return;
    }
    // Each entry maps a result name to a return-query bind name; a missing result fails the whole
    // write.
    for (final Map.Entry<String, String> entry : statement.generatedBindings().entrySet()) {
      final Object value = results.get(entry.getKey());
      if (value == null) {
        throw new SQLException("Unable to identify an inserted row");
      }
      // RowId values are stored as strings, the same form executeRowidInsert uses.
      returnRowsQuery.values().put(entry.getValue(), value instanceof RowId ? value.toString() : value);
    }
  }

  // Sums the positive update counts; non-positive counts are ignored.
  private static int rowsAffected(final BindableCallResults results) {
    int rowsAffected = 0;
    for (final int count : results.rowsAffected()) {
      // Negative JDBC counts such as SUCCESS_NO_INFO would otherwise reduce the total.
      if (count > 0) {
        rowsAffected += count;
      }
    }
    return rowsAffected;
  }

  private static JsonObject success(final WritePlan.SuccessResponse successResponse,
      final int rowsAffected) {
    final JsonObjectBuilder builder = Json.createObjectBuilder().add("success", true);
    // With no property name, the response is just {"success":true}.
    if (successResponse.rowsProperty() != null) {
      builder.add(successResponse.rowsProperty(), rowsAffected);
    }
    return builder.build();
  }
}
