/*
 * Turns an UPDATE request body with set, qbe, returnRows and columns members for a named object
 * into a WritePlan. translate checks the allowed keys and loads the object's metadata, then
 * collects the set columns and checks the qbe. It has the shared query translator render the where
 * clause into a RenderContext before building UPDATE ... SET ... WHERE, with an optional RETURNING
 * ... INTO. When rows are returned, the plan carries a DmlReturningStatement; otherwise it carries
 * a single WriteStatement. Both report success as "rowsUpdated".
 */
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
import oracle.dbtools.query.filtering.ClauseBuilder;

/**
 * Translates Object REST UPDATE requests into dictionary-backed plans.
 */
@Provides
public class ObjectUpdateTranslator {
    private final MetadataProvider metadataProvider;
    private final ObjectQueryTranslator queryTranslator;
    private final Log log;
    private static final String QBE = "qbe";
    private static final String QUERY = "$query";
    private static final String SET = "set";

    @Inject
    public ObjectUpdateTranslator(Connection conn, ClauseBuilder filters,
            Log log) {
        // Builds a dictionary-backed metadata provider from the connection; the package-level
        // constructor accepts any provider instead.
        this(new DictionaryMetadataProvider(conn), filters, log);
    }

    ObjectUpdateTranslator(MetadataProvider metadataProvider, ClauseBuilder filters,
            Log log) {
        this.metadataProvider = metadataProvider;
        // The query translator shares the same metadata provider, so column lookups for set and
        // qbe agree.
        queryTranslator = new ObjectQueryTranslator(metadataProvider, filters, log);
        this.log = log;
    }

    public WritePlan translate(String objectName, JsonObject request)
            throws SQLException, QueryRequestException {
        ObjectWriteSupport.validateKeys(request, UPDATE_KEYS);
        ObjectMetadata metadata = metadataProvider.metadata(objectName);
        if (metadata == null) {
            throw new QueryRequestException(404, "Object not found: " + objectName);
        }
        boolean returnRows = ObjectWriteSupport.returnRows(request);
        ProjectionSpec projection = ObjectWriteSupport.returnProjection(request, metadata, returnRows);
        List<SetValue> values = setValues(request, metadata);
        JsonObject qbe = qbe(request);
        RenderContext context = new RenderContext();
        String whereClause = queryTranslator.whereClause(qbe, metadata, context);
        // An UPDATE without a filter is refused, so a request can never update every row.
        if (whereClause == null || whereClause.isBlank()) {
            throw ObjectWriteSupport.badRequest("Missing or invalid qbe.$query");
        }
        Map<String, Object> binds = ObjectWriteSupport.bindValues();
        // The projection is passed only when rows are returned, so the RETURNING clause appears
        // only then.
        String sql = updateSql(metadata, values, whereClause,
                returnRows ? projection : null, binds);
        // The where-clause binds are merged after the set binds, so on a shared name the
        // where-clause value wins.
        binds.putAll(context.values());
        if (returnRows) {
            DmlReturningStatement returning = new DmlReturningStatement(sql,
                    ObjectWriteSupport.copyBindValues(binds), projection.columns());
            return new WritePlan(List.of(), returning,
                    new WritePlan.SuccessResponse("rowsUpdated"));
        }
        WriteStatement update = new WriteStatement(sql, ObjectWriteSupport.copyBindValues(binds),
                List.of(), Map.of());
        return new WritePlan(List.of(update), (QueryPlan) null,
                new WritePlan.SuccessResponse("rowsUpdated"));
    }

    private static String updateSql(ObjectMetadata metadata, List<SetValue> values, String whereClause,
            ProjectionSpec projection, Map<String, Object> binds) throws QueryRequestException {
        StringBuilder sql = new StringBuilder();
        // The target is aliased SRC_OBJ, and every SET target below is prefixed with that alias.
        sql.append("UPDATE ").append(metadata.quotedName()).append(' ')
                .append("SRC_OBJ").append(" SET ");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            SetValue value = values.get(i);
            sql.append("SRC_OBJ").append('.')
                    .append(value.column().quotedName()).append(" = ");
            // ObjectWriteSupport appends the value expression using the column, the SetValue's
            // bind name, the raw JSON value and the shared binds map.
            ObjectWriteSupport.appendValueExpression(sql, value.column(), value.bindName(),
                    value.value(), binds);
        }
        sql.append(" WHERE ").append(ObjectQueryTranslator
                .qualifyFragment(whereClause, metadata));
        if (projection != null) {
            sql.append(" RETURNING ");
            projection.appendReturning(sql);
            sql.append(" INTO ");
            projection.appendReturningBinds(sql);
        }
        return sql.toString();
    }

    /**
     * set must be a present, non-null, non-empty JSON object. Each key must name a known column of
     * the object, and each column may appear only once.
     */
    private static List<SetValue> setValues(JsonObject request, ObjectMetadata metadata)
            throws QueryRequestException {
        if (!request.containsKey(SET) || request.isNull(SET)
                || request.get(SET).getValueType() != JsonValue.ValueType.OBJECT
                || request.getJsonObject(SET).isEmpty()) {
            throw ObjectWriteSupport.badRequest("Missing or invalid set");
        }
        Set<String> seen = new LinkedHashSet<String>();
        List<SetValue> values = new ArrayList<SetValue>();
        for (Map.Entry<String, JsonValue> entry : request.getJsonObject(SET).entrySet()) {
            ColumnMetadata column = metadata.requiredColumn(entry.getKey());
            String normalized = Identifier.normalize(column.name());
            // Duplicates are compared after Identifier.normalize, so two keys that resolve to the
            // same normalized column name are rejected.
            if (!seen.add(normalized)) {
                throw ObjectWriteSupport.badRequest("Duplicate column: " + entry.getKey());
            }
            // Called for the checks it makes on the value against the column; SetValue stores the
            // raw JSON value.
            ObjectWriteSupport.scalarValue(column, entry.getValue());
            // Bind names are numbered by position, such as BAAS_SET_C0 and BAAS_SET_C1, so they
            // stay unique within one statement.
            values.add(new SetValue(column, entry.getValue(), "BAAS_SET_C" + values.size()));
        }
        return values;
    }

    /**
     * qbe must be an object whose only member is "$query", and "$query" must be a non-empty
     * object. The whole qbe object is returned.
     */
    private static JsonObject qbe(JsonObject request) throws QueryRequestException {
        if (!request.containsKey(QBE) || request.isNull(QBE)
                || request.get(QBE).getValueType() != JsonValue.ValueType.OBJECT) {
            throw ObjectWriteSupport.badRequest("Missing or invalid qbe");
        }
        JsonObject qbe = request.getJsonObject(QBE);
        for (String key : qbe.keySet()) {
            if (!QUERY.equals(key)) {
                throw ObjectWriteSupport.badRequest("Invalid qbe property: " + key);
            }
        }
        if (!qbe.containsKey(QUERY) || qbe.isNull(QUERY)
                || qbe.get(QUERY).getValueType() != JsonValue.ValueType.OBJECT
                || qbe.getJsonObject(QUERY).isEmpty()) {
            throw ObjectWriteSupport.badRequest("Missing or invalid qbe.$query");
        }
        return qbe;
    }

    /**
     * Top-level keys accepted by validateKeys; any other key is rejected.
     */
    private static final Set<String> UPDATE_KEYS = Set.of(
            SET, QBE, "returnRows", "columns");

    /**
     * Pairs a target column with its raw JSON value and the bind name used for it in the SQL.
     */
    private static final class SetValue {
        private final ColumnMetadata column;
        private final JsonValue value;
        private final String bindName;

        SetValue(ColumnMetadata column, JsonValue value, String bindName) {
            this.column = column;
            this.value = value;
            this.bindName = bindName;
        }

        ColumnMetadata column() {
            return column;
        }

        JsonValue value() {
            return value;
        }

        String bindName() {
            return bindName;
        }
    }
}
