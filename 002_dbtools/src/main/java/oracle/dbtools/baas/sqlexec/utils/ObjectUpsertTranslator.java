package oracle.dbtools.baas.sqlexec.utils;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Builds a MERGE upsert plan.
 *
 */
@Provides
public class ObjectUpsertTranslator {

  private final MetadataProvider metadataProvider;
  @SuppressWarnings("unused")
  private final Log log;

  // Service entry point. Uses the dictionary-backed metadata provider.
  @Inject
  public ObjectUpsertTranslator(final Connection conn, final Log log) {
    this(new DictionaryMetadataProvider(conn), log);
  }

  // Package-local constructor that accepts any metadata provider.
  ObjectUpsertTranslator(final MetadataProvider metadataProvider, final Log log) {
    this.metadataProvider = metadataProvider;
    this.log = log;
  }

  /**
   * Validates the request, renders the MERGE statement, and decides whether a follow-up read query
   * is needed to project written rows back to the caller.
   */
  public WritePlan translate(final String objectName, final JsonObject request)
      throws SQLException, QueryRequestException {
    // Unknown request properties are rejected before any metadata lookup.
    ObjectWriteSupport.validateKeys(request, UPSERT_KEYS);

    final ObjectMetadata objectMetadata = this.metadataProvider.metadata(objectName);
    if (objectMetadata == null) {
      throw new QueryRequestException(404, "Object not found: " + objectName);
    }

    final boolean returnRows = ObjectWriteSupport.returnRows(request);
    final ProjectionSpec projection = ObjectWriteSupport.returnProjection(request, objectMetadata,
        returnRows);
    final List<ObjectWriteSupport.RowData> rows = ObjectWriteSupport.rows(request, objectMetadata);
    final ConflictSpec conflict = ConflictSpec.resolve(request, objectMetadata);
    final List<ColumnMetadata> rowColumns = ObjectWriteSupport.rowColumns(objectMetadata, rows);
    final List<ColumnMetadata> valueColumns = valueColumns(rowColumns, conflict);
    validateRows(rows, rowColumns, valueColumns, conflict);

    // This map is filled while the source relation is rendered, so it must exist before
    // mergeStatement runs.
    final Map<String, Object> values = ObjectWriteSupport.bindValues();
    final WriteStatement merge = mergeStatement(objectMetadata, rows, rowColumns, valueColumns,
        conflict, values);

    if (returnRows) {
      // The read-back selects rows by the conflict columns. Only a unique key guarantees that each
      // request row matches a single row there.
      if (!this.metadataProvider.uniqueKey(objectMetadata, conflict.columns())) {
        throw ObjectWriteSupport.badRequest(
            "returnRows requires a non-deferrable primary or unique conflict key");
      }
      // false makes the return query bind the key values taken from the request. rows.size() is
      // the count the executor expects the MERGE to report.
      return new WritePlan(List.of(merge),
          ObjectWriteReturnQuery.build(objectMetadata, projection, rows, conflict.columns(), false),
          new WritePlan.SuccessResponse("rowsMerged"), rows.size());
    }

    return new WritePlan(List.of(merge), (QueryPlan) null,
        new WritePlan.SuccessResponse("rowsMerged"));
  }

  /**
   * Builds the actual MERGE statement.
   *
   * <p>
   * Request rows are first rendered into a derived source relation. Matching uses the selected
   * conflict key, insert writes the request columns, and update rewrites only the non-conflict
   * columns from that source row.
   */
  private static WriteStatement mergeStatement(final ObjectMetadata objectMetadata,
      final List<ObjectWriteSupport.RowData> rows, final List<ColumnMetadata> rowColumns,
      final List<ColumnMetadata> valueColumns, final ConflictSpec conflict,
      final Map<String, Object> values) throws QueryRequestException {
    final StringBuilder sql = new StringBuilder();
    sql.append("MERGE INTO ").append(objectMetadata.quotedName()).append(" T USING (");
    appendSource(sql, rows, rowColumns, values);
    sql.append(") S ON (");
    // Equality never matches NULL, so a NULL key would always take the insert branch. validateRows
    // therefore rejects null, object and array key values.
    appendJoin(sql, conflict.columns());
    sql.append(") WHEN MATCHED THEN UPDATE SET ");
    appendAssignments(sql, valueColumns);
    sql.append(" WHEN NOT MATCHED THEN INSERT (");
    // INSERT writes all request columns, key included, while UPDATE writes only the value columns.
    appendColumns(sql, rowColumns);
    sql.append(") VALUES (");
    appendSourceColumns(sql, rowColumns);
    sql.append(')');
    return new WriteStatement(sql.toString(), ObjectWriteSupport.copyBindValues(values), List.of(),
        Map.of());
  }

  /**
   * Derives the update set for MERGE: every provided column that is not part of the conflict key.
   */
  private static List<ColumnMetadata> valueColumns(final List<ColumnMetadata> rowColumns,
      final ConflictSpec conflict) {
    final List<ColumnMetadata> valueColumns = new ArrayList<>();
    for (final ColumnMetadata column : rowColumns) {
      // Conflict columns stay out of the UPDATE SET list because Oracle rejects a MERGE that
      // updates columns referenced in its ON clause.
      if (!conflict.contains(column)) {
        valueColumns.add(column);
      }
    }
    return valueColumns;
  }

  /**
   * Enforces the upsert contract: each row must provide scalar conflict-key values, all rows
   * must provide the same non-key columns, and the same conflict key cannot appear twice in one
   * request.
   */
  private static void validateRows(final List<ObjectWriteSupport.RowData> rows,
      final List<ColumnMetadata> rowColumns, final List<ColumnMetadata> valueColumns,
      final ConflictSpec conflict) throws QueryRequestException {
    // With no value column the UPDATE SET clause would be empty and the MERGE would not parse. An
    // upsert must therefore send at least one non-key column.
    if (valueColumns.isEmpty()) {
      throw ObjectWriteSupport.badRequest("Missing upsert value columns");
    }
    final Set<String> expectedValueColumns = normalized(valueColumns);
    final Set<String> seenKeys = new LinkedHashSet<>();
    for (final ObjectWriteSupport.RowData row : rows) {
      for (final ColumnMetadata column : conflict.columns()) {
        final JsonValue value = ObjectWriteSupport.value(row, column);
        if (!ObjectWriteSupport.hasValue(row, column) || value == null
            || value.getValueType() == JsonValue.ValueType.NULL
            || value.getValueType() == JsonValue.ValueType.OBJECT
            || value.getValueType() == JsonValue.ValueType.ARRAY) {
          throw ObjectWriteSupport.badRequest(
              "Missing or invalid conflict column: " + column.name());
        }
      }
      // Every row must name exactly the same non-key columns, because one UPDATE SET and one
      // INSERT list apply to every source row. Names are compared in normalized form.
      if (!rowValueColumns(row, conflict).equals(expectedValueColumns)) {
        throw ObjectWriteSupport.badRequest("Upsert rows must use the same value columns");
      }
      final String key = conflictKey(row, conflict.columns());
      // MERGE cannot update the same target row twice from one source. Repeated keys are rejected
      // here so that case never reaches the database.
      if (!seenKeys.add(key)) {
        throw ObjectWriteSupport.badRequest("Duplicate conflict key in request");
      }
    }
    for (final ColumnMetadata column : rowColumns) {
      if (!expectedValueColumns.contains(Identifier.normalize(column.name()))
          && !conflict.contains(column)) {
        throw ObjectWriteSupport.badRequest("Upsert rows must use the same value columns");
      }
    }
  }

  /**
   * Returns the normalized non-conflict columns supplied by a row. MERGE updates the target from the
   * source relation, so these inputs must be identical across rows.
   */
  private static Set<String> rowValueColumns(final ObjectWriteSupport.RowData row,
      final ConflictSpec conflict) {
    final Set<String> columns = new LinkedHashSet<>();
    for (final String column : row.values().keySet()) {
      if (!conflictContains(conflict, column)) {
        columns.add(column);
      }
    }
    return columns;
  }

  /** Matches a normalized row column name against the already resolved conflict key. */
  private static boolean conflictContains(final ConflictSpec conflict, final String columnName) {
    for (final ColumnMetadata column : conflict.columns()) {
      if (Identifier.normalize(column.name()).equals(columnName)) {
        return true;
      }
    }
    return false;
  }

  /** Normalizes column names so they can be compared as an order-insensitive set. */
  private static Set<String> normalized(final List<ColumnMetadata> columns) {
    final Set<String> normalized = new LinkedHashSet<>();
    for (final ColumnMetadata column : columns) {
      normalized.add(Identifier.normalize(column.name()));
    }
    return normalized;
  }

  /** Produces a stable in-memory key for duplicate detection across the selected conflict columns. */
  private static String conflictKey(final ObjectWriteSupport.RowData row,
      final List<ColumnMetadata> columns) {
    final StringBuilder key = new StringBuilder();
    for (final ColumnMetadata column : columns) {
      // A NUL separator keeps multi-column keys apart. Without it, keys (1, 23) and (12, 3) would
      // both read 123. Values are appended as JSON text, so the key compares their JSON form.
      if (key.length() > 0) {
        key.append('\0');
      }
      key.append(ObjectWriteSupport.value(row, column));
    }
    return key.toString();
  }

  /**
   * Renders the request rows as a derived source relation for MERGE, one SELECT ... FROM DUAL per
   * row joined with UNION ALL.
   */
  private static void appendSource(final StringBuilder sql,
      final List<ObjectWriteSupport.RowData> rows, final List<ColumnMetadata> columns,
      final Map<String, Object> values) throws QueryRequestException {
    for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
      if (rowIndex > 0) {
        // UNION ALL keeps every row as given. UNION would also remove identical rows.
        sql.append(" UNION ALL ");
      }
      final ObjectWriteSupport.RowData row = rows.get(rowIndex);
      // BAAS_ORD carries the request row index. It exists only in the source, since the join, SET
      // and INSERT lists reference just the request columns.
      sql.append("SELECT ").append(row.index()).append(" AS BAAS_ORD");
      for (int columnIndex = 0; columnIndex < columns.size(); columnIndex++) {
        final ColumnMetadata column = columns.get(columnIndex);
        // Bind names come from the row's own index and the column position, so each source value
        // gets its own bind.
        final String bindName = ObjectWriteSupport.bindName(row.index(), columnIndex);
        sql.append(", ");
        ObjectWriteSupport.appendValueExpression(sql, column, bindName,
            ObjectWriteSupport.value(row, column), values);
        sql.append(" AS ").append(column.quotedName());
      }
      // DUAL is Oracle's one-row table, so each SELECT adds exactly one source row.
      sql.append(" FROM DUAL");
    }
  }

  /** Builds the MERGE join predicate using the resolved conflict columns. */
  private static void appendJoin(final StringBuilder sql, final List<ColumnMetadata> columns) {
    for (int i = 0; i < columns.size(); i++) {
      if (i > 0) {
        sql.append(" AND ");
      }
      sql.append("T.").append(columns.get(i).quotedName());
      sql.append(" = S.").append(columns.get(i).quotedName());
    }
  }

  /** Emits the UPDATE SET clause for non-key columns supplied by the request. */
  private static void appendAssignments(final StringBuilder sql,
      final List<ColumnMetadata> columns) {
    for (int i = 0; i < columns.size(); i++) {
      if (i > 0) {
        sql.append(", ");
      }
      sql.append("T.").append(columns.get(i).quotedName());
      sql.append(" = S.").append(columns.get(i).quotedName());
    }
  }

  /** Emits an unaliased column list, used in the INSERT column list. */
  private static void appendColumns(final StringBuilder sql, final List<ColumnMetadata> columns) {
    for (int i = 0; i < columns.size(); i++) {
      if (i > 0) {
        sql.append(", ");
      }
      sql.append(columns.get(i).quotedName());
    }
  }

  /** Emits source-qualified columns for the MERGE VALUES clause. */
  private static void appendSourceColumns(final StringBuilder sql,
      final List<ColumnMetadata> columns) {
    for (int i = 0; i < columns.size(); i++) {
      if (i > 0) {
        sql.append(", ");
      }
      sql.append("S.").append(columns.get(i).quotedName());
    }
  }

  /**
   * The only top-level request properties an upsert accepts.
   */
  private static final Set<String> UPSERT_KEYS =
      Set.of("rows", "returnRows", "columns", "onConflict");

}
