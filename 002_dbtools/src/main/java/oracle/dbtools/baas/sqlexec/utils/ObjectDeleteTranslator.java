/*
 * Turns a delete request into a WritePlan holding a single DELETE filtered by the request's
 * qbe.$query. translate checks the request keys, looks up the object, resolves the optional
 * returning projection and checks the qbe shape. It then has ObjectQueryTranslator render the
 * WHERE clause, collecting bind values into a RenderContext. If rows are to be returned, the SQL
 * becomes a DmlReturningStatement that carries a RETURNING clause. Otherwise it becomes a plain
 * WriteStatement.
 */
package oracle.dbtools.baas.sqlexec.utils;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.query.filtering.ClauseBuilder;

@Provides
public class ObjectDeleteTranslator {

    private final MetadataProvider metadataProvider;
    private final ObjectQueryTranslator queryTranslator;
    private final Log log;
    private static final String QBE = "qbe";
    private static final String QUERY = "$query";

    @Inject
    public ObjectDeleteTranslator(Connection connection, ClauseBuilder clauseBuilder, Log log) {
        this(new DictionaryMetadataProvider(connection), clauseBuilder, log);
    }

    ObjectDeleteTranslator(MetadataProvider metadataProvider, ClauseBuilder clauseBuilder, Log log) {
        this.metadataProvider = metadataProvider;
        // The query translator shares this metadata provider, so filters resolve against the same
        // object metadata.
        this.queryTranslator = new ObjectQueryTranslator(metadataProvider, clauseBuilder, log);
        this.log = log;
    }

    public WritePlan translate(String objectName, JsonObject request)
            throws SQLException, QueryRequestException {
        ObjectWriteSupport.validateKeys(request, DELETE_KEYS);
        ObjectMetadata object = metadataProvider.metadata(objectName);
        if (object == null) {
            // An unknown object gives 404, while malformed requests give 400.
            throw new QueryRequestException(404, "Object not found: " + objectName);
        }

        boolean returnRows = ObjectWriteSupport.returnRows(request);
        ProjectionSpec projection = ObjectWriteSupport.returnProjection(request, object,
                returnRows);

        JsonObject qbe = qbe(request);
        RenderContext context = new RenderContext();
        // The whole qbe object is passed in, and the bind values it produces accumulate in
        // context.
        String filter = queryTranslator.whereClause(qbe, object, context);
        // Rejects an empty rendered filter, so the DELETE is never built without a WHERE clause.
        if (filter == null || filter.isBlank()) {
            throw ObjectWriteSupport.badRequest("Missing or invalid qbe.$query");
        }
        String sql = deleteSql(object, filter, returnRows ? projection : null);
        if (returnRows) {
            // The returning statement copies the collected binds together with the projection
            // columns, so the deleted rows come back from the DELETE itself.
            DmlReturningStatement statement = new DmlReturningStatement(sql,
                    new LinkedHashMap<String, Object>(context.values()), projection.columns());
            return new WritePlan(java.util.List.of(), statement, new WritePlan.SuccessResponse(
                    "rowsDeleted"));
        }
        // The plain statement returns no generated columns and uses no generated binds.
        WriteStatement statement = new WriteStatement(sql, new LinkedHashMap<String, Object>(
                context.values()), java.util.List.of(), Map.of());
        return new WritePlan(java.util.List.of(statement), (oracle.dbtools.baas.sqlexec.utils
                .QueryPlan) null, new WritePlan.SuccessResponse("rowsDeleted"));
    }

    /**
     * Appends the filter qualified against the SRC_OBJ-aliased table. RETURNING and its INTO binds
     * are added only when a projection is passed.
     */
    private static String deleteSql(ObjectMetadata object, String filter,
                                    ProjectionSpec projection) {
        StringBuilder sql = new StringBuilder()
                .append("DELETE FROM ").append(object.quotedName()).append(' ')
                .append("SRC_OBJ")
                .append(" WHERE ").append(ObjectQueryTranslator.qualifyFragment(filter, object));
        if (projection != null) {
            sql.append(" RETURNING ");
            projection.appendReturning(sql);
            sql.append(" INTO ");
            projection.appendReturningBinds(sql);
        }
        return sql.toString();
    }

    /**
     * Requires qbe to be an object whose only key is $query, holding a non-empty object. For
     * example, {"$query":{}} and {"$query":{...},"x":1} are both rejected.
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
                || qbe.get(QUERY).getValueType()
                != JsonValue.ValueType.OBJECT || qbe.getJsonObject(QUERY)
                .isEmpty()) {
            throw ObjectWriteSupport.badRequest("Missing or invalid qbe.$query");
        }
        return qbe;
    }

    /**
     * The only top-level request keys allowed for a delete.
     */
    private static final Set<String> DELETE_KEYS = Set.of(QBE, "returnRows", "columns");
}
