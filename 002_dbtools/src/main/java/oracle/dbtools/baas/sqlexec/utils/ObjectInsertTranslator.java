/*
 * Turns an insert request into a WritePlan. Without returnRows, it emits one INSERT with a VALUES
 * tuple for every row, all sharing one bind map. With returnRows, it emits one INSERT per row,
 * each capturing that row's key values into generated binds. ObjectWriteReturnQuery then builds a
 * query that reads the inserted rows back by those keys. The key is the primary key when
 * metadataProvider confirms it is unique, and ROWID otherwise.
 */
package oracle.dbtools.baas.sqlexec.utils;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class ObjectInsertTranslator {

    private final MetadataProvider metadataProvider;
    private final Log log;

    @Inject
    public ObjectInsertTranslator(Connection connection, Log log) {
        this(new DictionaryMetadataProvider(connection), log);
    }

    ObjectInsertTranslator(MetadataProvider metadataProvider, Log log) {
        this.metadataProvider = metadataProvider;
        this.log = log;
    }

    public WritePlan translate(String objectName, JsonObject request)
            throws SQLException, QueryRequestException {
        ObjectWriteSupport.validateKeys(request, INSERT_KEYS);
        // Gives a dedicated error, because onConflict belongs only to upsert requests.
        if (request.containsKey("onConflict")) {
            throw ObjectWriteSupport.badRequest("onConflict is only valid in upsert mode");
        }
        ObjectMetadata object = metadataProvider.metadata(objectName);
        if (object == null) {
            throw new QueryRequestException(404, "Object not found: " + objectName);
        }

        boolean returnRows = ObjectWriteSupport.returnRows(request);
        ProjectionSpec projection = ObjectWriteSupport.returnProjection(request, object,
                returnRows);
        List<ObjectWriteSupport.RowData> rows = ObjectWriteSupport.rows(request, object);
        // One column list for all rows, so every VALUES tuple has the same width and order.
        List<ColumnMetadata> columns = ObjectWriteSupport.rowColumns(object, rows);
        Map<String, Object> values = ObjectWriteSupport.bindValues();
        if (returnRows) {
            List<ColumnMetadata> primaryKeyColumns = object.primaryKeyColumns();
            // Rows are identified by a unique primary key when available, otherwise by ROWID
            List<ColumnMetadata> keyColumns;
            // The primary key is used only when it exists and uniqueKey confirms it identifies a
            // single row. Otherwise each row falls back to ROWID.
            if (!primaryKeyColumns.isEmpty() && metadataProvider.uniqueKey(object, primaryKeyColumns)) {
                keyColumns = primaryKeyColumns;
            } else {
                keyColumns = List.of(new ColumnMetadata("ROWID", "ROWID"));
            }
            List<String> generatedColumns = keyColumns.stream()
                    .map(column -> column.name()).toList();
            List<WriteStatement> statements = new ArrayList<WriteStatement>();
            for (ObjectWriteSupport.RowData row : rows) {
                // Each single-row statement gets a fresh bind map, so it carries only its own
                // row's values.
                WriteStatement statement = insertStatement(object, List.of(row), columns,
                        ObjectWriteSupport.bindValues());
                Map<String, String> generatedBinds = new LinkedHashMap<String, String>();
                for (int i = 0; i < keyColumns.size(); i++) {
                    // Maps each key column to a bind named from the row's index and the key's
                    // position, for example row 3 key 0.
                    generatedBinds.put(keyColumns.get(i).name(),
                            ObjectWriteReturnQuery.bindName(row.index(), i));
                }
                // Rebuilds the statement with the key columns to capture and their target binds.
                // The SQL and values are unchanged.
                statements.add(new WriteStatement(statement.sql(), statement.values(),
                        generatedColumns, generatedBinds));
            }
            return new WritePlan(statements, ObjectWriteReturnQuery.build(object, projection,
                    rows, keyColumns, true), new WritePlan.SuccessResponse(null), rows.size());
        }

        WriteStatement statement = insertStatement(object, rows, columns, values);
        return new WritePlan(List.of(statement), (oracle.dbtools.baas.sqlexec.utils.QueryPlan) null,
                new WritePlan.SuccessResponse(null));
    }

    /**
     * Writes INSERT INTO t (cols) VALUES (...), (...). Each cell's bind is named from the row
     * index and column index. appendValueExpression writes the cell's expression and can add bind
     * values to values.
     */
    private static WriteStatement insertStatement(ObjectMetadata object,
                                                  List<ObjectWriteSupport.RowData> rows,
                                                  List<ColumnMetadata> columns,
                                                  Map<String, Object> values)
            throws QueryRequestException {
        StringBuilder sql = new StringBuilder()
                .append("INSERT INTO ").append(object.quotedName()).append(" (");
        appendColumns(sql, columns);
        sql.append(") VALUES ");
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            if (rowIndex > 0) {
                sql.append(", ");
            }
            sql.append('(');
            ObjectWriteSupport.RowData row = rows.get(rowIndex);
            for (int columnIndex = 0; columnIndex < columns.size(); columnIndex++) {
                if (columnIndex > 0) {
                    sql.append(", ");
                }
                ColumnMetadata column = columns.get(columnIndex);
                String bind = ObjectWriteSupport.bindName(row.index(), columnIndex);
                ObjectWriteSupport.appendValueExpression(sql, column, bind,
                        ObjectWriteSupport.value(row, column), values);
            }
            sql.append(')');
        }
        // The statement gets its own copy of the bind map.
        return new WriteStatement(sql.toString(), ObjectWriteSupport.copyBindValues(values),
                java.util.List.of(), Map.of());
    }

    private static void appendColumns(StringBuilder sql, List<ColumnMetadata> columns) {
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(columns.get(i).quotedName());
        }
    }

    /**
     * The only top-level request keys allowed for an insert.
     */
    private static final Set<String> INSERT_KEYS = Set.of("rows", "returnRows", "columns");
}
