/*
 * Turns a JSON request that names a database object, with an optional query-by-example, into one
 * SQL SELECT plus its bind values. translate looks up the object's metadata and checks the qbe. It
 * then builds the WHERE, AS OF and ORDER BY fragments by handing small filter JSON documents to
 * the injected ClauseBuilder, using its relational or its JSON-column variant. A small scanner
 * then rewrites bare column names in those fragments as SRC_OBJ-qualified quoted names and copies
 * string literals untouched. One RenderContext is created per translate call and shared by every
 * rendering step, so bind values from predicates, AS OF and pagination collect in one map that
 * goes into the QueryPlan. A request with a projection takes a separate path through
 * NestedQueryBuilder, which gets this translator and the same context.
 */
package oracle.dbtools.baas.sqlexec.utils;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.JsonValue.ValueType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.query.filtering.ClauseBuilder;
import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;

/**
 * Translates collection QBE into the supported Filter WHERE-clause grammar.
 * Relational-object filters and AS OF are rendered by Filter's SQL parser.
 * JSON-collection filters are rendered by Filter's JSON parser per source
 * column.
 */
@Provides
public class ObjectQueryTranslator {

    /**
     * Resolves object names to ObjectMetadata; it is also handed to NestedQueryBuilder for the
     * projection path.
     */
    private final MetadataProvider metadataProvider;
    /**
     * Renders filter JSON into SQL fragments, through filterQuery for relational columns, AS OF
     * and relational ordering, and through jsonFilterQuery for JSON columns.
     */
    private final ClauseBuilder filters;
    private final Log log;

    private static final String OBJECT = "object";
    private static final String QBE = "qbe";
    private static final String COLUMNS = "columns";
    private static final String PROJECTION = "projection";
    private static final String QUERY = "$query";
    private static final String AND = "$and";
    private static final String OR = "$or";
    private static final String AS_OF = "$asof";
    private static final String ORDER_BY = "$orderby";
    private static final String COLUMN = "column";
    private static final String PATH = "path";
    private static final String DIRECTION = "direction";
    private static final String NULLS = "nulls";
    private static final String DATATYPE = "datatype";
    private static final String MAX_LENGTH = "maxLength";
    private static final String SORT_BY_MIN_MAX = "sortByMinMax";
    private static final String LIMIT = "$limit";
    private static final String OFFSET = "$offset";
    /**
     * Bind variable names that appendPagination writes into the SQL and uses as keys in the shared
     * context value map.
     */
    private static final String LIMIT_BIND = "BAAS_LIMIT";
    private static final String OFFSET_BIND = "BAAS_OFFSET";
    private static final String EXISTS = "$exists";
    private static final String ILIKE = "$ilike";
    private static final String LIKE = "$like";
    private static final String INSENSITIVE = "$insensitive";
    private static final String LOWER = "$lower";
    /**
     * Alias given to the source object in the FROM clause; qualifyFragment prefixes each matched
     * column with it.
     */
    private static final String SOURCE_ALIAS = "SRC_OBJ";

    /**
     * Builds a dictionary-backed metadata provider from the injected connection and delegates to
     * the package-private constructor.
     */
    @Inject
    public ObjectQueryTranslator(Connection conn, ClauseBuilder filters, Log log) {
        this(new DictionaryMetadataProvider(conn), filters, log);
    }

    /**
     * Takes any MetadataProvider, so metadata can come from somewhere other than the data
     * dictionary.
     */
    ObjectQueryTranslator(MetadataProvider metadataProvider,
            ClauseBuilder filters,
            Log log) {
        this.metadataProvider = metadataProvider;
        this.filters = filters;
        this.log = log;
    }

    /**
     * The object name must be a non-blank JSON string under "object"; otherwise the call fails
     * with 400 before any metadata lookup.
     */
    public QueryPlan translate(JsonObject request) throws SQLException, QueryRequestException {
        String objectName = requiredString(request, OBJECT);
        return translate(objectName, request);
    }

    public QueryPlan translate(String objectName, JsonObject request) throws SQLException, QueryRequestException {
        // A null metadata result is reported as 404, which is the only non-400 status this class
        // raises.
        ObjectMetadata metadata = metadataProvider.metadata(objectName);
        if (metadata == null) {
            throw new QueryRequestException(404, "Object not found: " + objectName);
        }

        // The qbe is checked for unknown top-level keys first, so a bad key fails before any
        // filter rendering.
        JsonObject qbe = qbe(request);
        RenderContext context = new RenderContext();
        // WHERE is rendered before AS OF, so predicate binds enter the shared context first;
        // pagination binds are added last, after every fragment is built.
        String whereClause = whereClause(qbe, metadata, context);
        String asOfClause = asOfClause(qbe, context);
        String orderByClause = orderByClause(qbe, metadata);
        // Projection and columns cannot be used together; a projection must be a JSON object and
        // switches to the nested query builder.
        if (request.containsKey(PROJECTION)) {
            if (request.containsKey(COLUMNS)) {
                throw new QueryRequestException(400, "columns and projection cannot be combined");
            }
            if (request.get(PROJECTION).getValueType() != ValueType.OBJECT) {
                throw new QueryRequestException(400, "Invalid projection");
            }
            NestedProjectionSpec projection = NestedProjectionSpec.parse(request.getJsonObject(PROJECTION), metadata);
            // Pagination is rendered into its own buffer here because NestedQueryBuilder decides
            // where the text goes in its SQL.
            StringBuilder pagination = new StringBuilder();
            appendPagination(pagination, qbe, context);
            String sqlToExec = new NestedQueryBuilder(metadataProvider, this, context).build(
                    metadata,
                    projection,
                    whereClause == null ? null : qualifyFragment(whereClause, metadata),
                    asOfClause,
                    orderByClause == null ? null : qualifyFragment(orderByClause, metadata),
                    pagination.toString());
            // For nested output, result columns come from the projection's fields and aggregates,
            // and the non-spread, non-count relations are reported as JSON-valued columns.
            return new QueryPlan(sqlToExec, context.values(), nestedProjectionColumns(projection),
                    nestedJsonColumns(projection));
        }
        // Plain path: the projection comes from the request's columns, resolved against the
        // object's metadata.
        ProjectionSpec projection = ProjectionSpec.required(request, metadata);

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        // The SQL takes the form SELECT <projection> FROM <object> [AS OF <clause>] SRC_OBJ [WHERE
        // ...] [ORDER BY ...] [OFFSET/FETCH]. The AS OF text comes before the alias, where Oracle
        // flashback syntax places it.
        projection.append(sql, SOURCE_ALIAS);
        sql.append(" FROM ").append(metadata.quotedName());
        if (asOfClause != null) {
            sql.append(" AS OF ").append(asOfClause.strip());
        }
        sql.append(" ").append(SOURCE_ALIAS);
        // A blank WHERE or ORDER BY fragment is left out entirely rather than emitting an empty
        // keyword.
        if (whereClause != null && !whereClause.isBlank()) {
            sql.append(" WHERE ").append(qualifyFragment(whereClause, metadata));
        }
        if (orderByClause != null && !orderByClause.isBlank()) {
            sql.append(" ORDER BY ").append(qualifyFragment(orderByClause, metadata));
        }
        appendPagination(sql, qbe, context);

        return new QueryPlan(sql.toString(), context.values(), projection.columns());
    }

    /**
     * Lists fields first, in projection order, each with its column's data type, then aggregates,
     * each typed NUMBER.
     */
    private static List<ColumnMetadata> nestedProjectionColumns(NestedProjectionSpec projection) {
        List<ColumnMetadata> columns = new ArrayList<>();
        for (NestedProjectionSpec.Field field : projection.fields()) {
            columns.add(new ColumnMetadata(field.name(), field.column().dataType()));
        }
        for (NestedProjectionSpec.Aggregate aggregate : projection.aggregates()) {
            columns.add(new ColumnMetadata(aggregate.name(), "NUMBER"));
        }
        return columns;
    }

    /**
     * Collects relation names that stay as embedded values; spread relations and relation counts
     * are excluded.
     */
    private static Set<String> nestedJsonColumns(NestedProjectionSpec projection) {
        Set<String> columns = new HashSet<>();
        for (NestedProjectionSpec.Relation relation : projection.relations()) {
            if (!relation.spread() && !relation.relationCount()) {
                columns.add(relation.name());
            }
        }
        return columns;
    }

    /**
     * A missing or JSON-null qbe becomes an empty object, so each later step finds no key and
     * returns null. Any key outside QBE_KEYS is rejected with 400.
     */
    private static JsonObject qbe(JsonObject request) throws QueryRequestException {
        if (!request.containsKey(QBE) || request.isNull(QBE)) {
            return Json.createObjectBuilder().build();
        }
        if (request.get(QBE).getValueType() != ValueType.OBJECT) {
            throw new QueryRequestException(400, "Invalid qbe");
        }
        JsonObject qbe = request.getJsonObject(QBE);
        for (String key : qbe.keySet()) {
            if (!QBE_KEYS.contains(key)) {
                throw new QueryRequestException(400, "Invalid qbe property: " + key);
            }
        }
        return qbe;
    }

    /**
     * Rejects a missing key, a non-string value and a blank string in the same way, all with the
     * same 400 message.
     */
    private static String requiredString(JsonObject request, String name) throws QueryRequestException {
        if (!request.containsKey(name) || request.get(name).getValueType() != ValueType.STRING) {
            throw new QueryRequestException(400, "Missing or invalid " + name);
        }
        String value = request.getString(name);
        if (value == null || value.isBlank()) {
            throw new QueryRequestException(400, "Missing or invalid " + name);
        }
        return value;
    }

    /**
     * Qualifies with the default SRC_OBJ alias used by the plain SELECT path.
     */
    static String qualifyFragment(String fragment, ObjectMetadata metadata) {
        return qualifyFragment(fragment, metadata, SOURCE_ALIAS);
    }

    /**
     * Walks the fragment one token at a time. Single-quoted literals are copied verbatim,
     * identifiers that match a column of the object become alias.quotedName, and every other
     * character is copied. For example, ENAME = :ENAME AND X = 'ENAME' becomes SRC_OBJ.<quoted
     * ENAME> = :ENAME AND X = 'ENAME' when ENAME is a column and X is not, because the bind name
     * follows ':' and the literal is skipped.
     */
    static String qualifyFragment(String fragment, ObjectMetadata metadata, String sourceAlias) {
        StringBuilder qualified = new StringBuilder(fragment.length());
        int index = 0;
        while (index < fragment.length()) {
            char current = fragment.charAt(index);
            if (current == '\'') {
                index = appendQuotedString(fragment, qualified, index);
                continue;
            }
            if (current == '"') {
                index = appendQuotedIdentifier(fragment, qualified, metadata, sourceAlias, index);
                continue;
            }
            if (isIdentifierStart(current)) {
                index = appendIdentifier(fragment, qualified, metadata, sourceAlias, index);
                continue;
            }
            qualified.append(current);
            index++;
        }
        return qualified.toString();
    }

    /**
     * Copies from the opening quote through the closing quote. A doubled '' counts as an escaped
     * quote and does not end the literal, so 'it''s' is copied whole. An unterminated literal is
     * copied to the end of the fragment.
     */
    private static int appendQuotedString(String fragment, StringBuilder qualified, int start) {
        int index = start;
        qualified.append(fragment.charAt(index++));
        while (index < fragment.length()) {
            char current = fragment.charAt(index);
            qualified.append(current);
            index++;
            if (current != '\'') {
                continue;
            }
            if (index < fragment.length() && fragment.charAt(index) == '\'') {
                qualified.append(fragment.charAt(index++));
                continue;
            }
            break;
        }
        return index;
    }

    /**
     * Collects the identifier text, turning a doubled "" into one quote, and looks up the
     * unescaped name. On a match, and when not preceded by '.' or ':', it emits the qualified
     * column; otherwise it copies the original quoted text unchanged. An unclosed quote runs to
     * the end of the fragment.
     */
    private static int appendQuotedIdentifier(String fragment, StringBuilder qualified, ObjectMetadata metadata,
            String sourceAlias, int start) {
        StringBuilder identifier = new StringBuilder();
        int index = start + 1;
        while (index < fragment.length()) {
            char current = fragment.charAt(index);
            if (current != '"') {
                identifier.append(current);
                index++;
                continue;
            }
            if (index + 1 < fragment.length() && fragment.charAt(index + 1) == '"') {
                identifier.append('"');
                index += 2;
                continue;
            }
            index++;
            break;
        }
        ColumnMetadata column = metadata.column(identifier.toString());
        if (column != null && shouldQualify(fragment, start)) {
            appendSourceColumn(qualified, column, sourceAlias);
        } else {
            qualified.append(fragment, start, index);
        }
        return index;
    }

    /**
     * Takes the longest run of identifier characters and looks it up exactly as written. Keywords
     * and function names that match no column are copied unchanged.
     */
    private static int appendIdentifier(String fragment, StringBuilder qualified, ObjectMetadata metadata,
            String sourceAlias, int start) {
        int index = start + 1;
        while (index < fragment.length() && isIdentifierPart(fragment.charAt(index))) {
            index++;
        }
        String identifier = fragment.substring(start, index);
        ColumnMetadata column = metadata.column(identifier);
        if (column != null && shouldQualify(fragment, start)) {
            appendSourceColumn(qualified, column, sourceAlias);
        } else {
            qualified.append(identifier);
        }
        return index;
    }

    private static void appendSourceColumn(StringBuilder sql, ColumnMetadata column, String sourceAlias) {
        sql.append(sourceAlias).append('.').append(column.quotedName());
    }

    /**
     * Looks only at the nearest non-whitespace character before the token. After '.', the token is
     * already a member of something qualified, such as alias.COL; after ':', it is a bind name. A
     * token at the very start of the fragment is qualified.
     */
    private static boolean shouldQualify(String fragment, int start) {
        for (int index = start - 1; index >= 0; index--) {
            char previous = fragment.charAt(index);
            if (!Character.isWhitespace(previous)) {
                return previous != '.' && previous != ':';
            }
        }
        return true;
    }

    /**
     * Letters, '_', '$' and '#' can start an identifier; digits cannot, so a number such as 10 is
     * copied character by character.
     */
    private static boolean isIdentifierStart(char value) {
        return Character.isLetter(value) || value == '_' || value == '$' || value == '#';
    }

    private static boolean isIdentifierPart(char value) {
        return Character.isLetterOrDigit(value) || value == '_' || value == '$' || value == '#';
    }

    /**
     * Returns null when $query is absent or JSON null; any other non-object value is rejected with
     * 400.
     */
    String whereClause(JsonObject qbe, ObjectMetadata metadata, RenderContext context)
            throws QueryRequestException {
        if (!qbe.containsKey(QUERY) || qbe.isNull(QUERY)) {
            return null;
        }
        JsonValue query = qbe.get(QUERY);
        if (query.getValueType() != ValueType.OBJECT) {
            throw new QueryRequestException(400, "Invalid $query");
        }
        return translateNode(query.asJsonObject(), metadata, context);
    }

    /**
     * Each key of a node is either a $and/$or group, a column name, or another $-prefixed key,
     * which is rejected. The results are ANDed, so {"A":{...},"$or":[{...},{...}]} renders as (a
     * AND (x OR y)).
     */
    private String translateNode(JsonObject node, ObjectMetadata metadata, RenderContext context)
            throws QueryRequestException {
        List<String> fragments = new ArrayList<>();
        for (Entry<String, JsonValue> entry : node.entrySet()) {
            String key = entry.getKey();
            if (AND.equals(key) || OR.equals(key)) {
                fragments.add(translateGroup(key, entry.getValue(), metadata, context));
            } else if (key.startsWith("$")) {
                throw new QueryRequestException(400, "Invalid query operator: " + key);
            } else {
                fragments.add(translateColumn(key, entry.getValue(), metadata, context));
            }
        }
        return combine(fragments, "AND");
    }

    /**
     * The group value must be an array of objects, each translated recursively. An empty array
     * yields null from combine, and the enclosing node then drops the group.
     */
    private String translateGroup(String operator, JsonValue value, ObjectMetadata metadata, RenderContext context)
            throws QueryRequestException {
        if (value.getValueType() != ValueType.ARRAY) {
            throw new QueryRequestException(400, "Invalid " + operator + " group");
        }
        List<String> fragments = new ArrayList<>();
        for (JsonValue child : value.asJsonArray()) {
            if (child.getValueType() != ValueType.OBJECT) {
                throw new QueryRequestException(400, "Invalid " + operator + " child");
            }
            fragments.add(translateNode(child.asJsonObject(), metadata, context));
        }
        return combine(fragments, AND.equals(operator) ? "AND" : "OR");
    }

    /**
     * Resolves the column first, so an unknown column fails before its predicate is checked. A
     * relational predicate is wrapped as {"SAL":{"$gt":1}} for filterQuery. A JSON column's
     * predicate is passed alone, with the column name and the duality-view flag, to
     * jsonFilterQuery. The result goes through context.rewrite before its WHERE text is taken, so
     * its binds join the shared map.
     */
    private String translateColumn(String columnName, JsonValue predicate, ObjectMetadata metadata,
            RenderContext context) throws QueryRequestException {
        ColumnMetadata column = metadata.requiredColumn(columnName);
        if (predicate.getValueType() != ValueType.OBJECT) {
            throw new QueryRequestException(400, "Invalid predicate for " + columnName);
        }
        JsonObject normalized = column.json()
                ? normalizeJsonPredicate(predicate.asJsonObject())
                : normalizeRelationalPredicate(predicate.asJsonObject(), columnName);
        JsonObject filter = column.json() ? normalized
                : Json.createObjectBuilder().add(column.name(), normalized).build();
        try {
            FilteredSQLQuery filtered = column.json()
                    ? filters.jsonFilterQuery(filter.toString(), column.name(), metadata.dualityView())
                    : filters.filterQuery(filter.toString());
            return context.rewrite(filtered).whereClause();
        } catch (FilterSyntaxException e) {
            throw new QueryRequestException(400, "Invalid predicate for " + columnName, e);
        }
    }

    /**
     * Only operator keys are allowed. $ge and $le become $gte and $lte. $exists true or false
     * becomes a $notnull or $null key with an empty-string value. $ilike "ab%" becomes
     * {"$like":{"$insensitive":"ab%"}}. Other operators are copied as given.
     */
    private static JsonObject normalizeRelationalPredicate(JsonObject predicate, String columnName)
            throws QueryRequestException {
        JsonObjectBuilder normalized = Json.createObjectBuilder();
        for (Entry<String, JsonValue> entry : predicate.entrySet()) {
            if (!entry.getKey().startsWith("$")) {
                throw new QueryRequestException(400, "Invalid relational predicate for " + columnName);
            }
            String operator = normalizeOperator(entry.getKey());
            if (BLOCKED_OPERATORS.contains(operator)) {
                throw new QueryRequestException(400, "Invalid relational operator: " + entry.getKey());
            }
            if (EXISTS.equals(operator)) {
                // The $exists value must be a JSON boolean; a string or number is rejected with
                // 400.
                normalized.add(relationalExistsOperator(entry.getValue(), columnName), "");
            } else if (ILIKE.equals(operator)) {
                normalized.add(LIKE, Json.createObjectBuilder().add(INSENSITIVE,
                        requiredStringValue(entry.getValue(), entry.getKey())).build());
            } else {
                normalized.add(operator, entry.getValue());
            }
        }
        return normalized.build();
    }

    private static String relationalExistsOperator(JsonValue value, String columnName)
            throws QueryRequestException {
        if (value.getValueType() == ValueType.TRUE) {
            return "$notnull";
        }
        if (value.getValueType() == ValueType.FALSE) {
            return "$null";
        }
        throw new QueryRequestException(400, "Invalid $exists for " + columnName);
    }

    /**
     * Normalizes the whole predicate tree, including nested objects and arrays, rather than only
     * the top level.
     */
    private static JsonObject normalizeJsonPredicate(JsonObject predicate) throws QueryRequestException {
        return normalizeJsonObject(predicate).build();
    }

    /**
     * Keys without '$' are field names and are kept as they are. The blocked-operator check
     * applies at every depth. $ilike "AB%" becomes {"$lower":{"$like":"ab%"}}, with the pattern
     * lower-cased using Locale.ROOT, so matching does not vary with the default locale.
     */
    private static JsonObjectBuilder normalizeJsonObject(JsonObject object) throws QueryRequestException {
        JsonObjectBuilder normalized = Json.createObjectBuilder();
        for (Entry<String, JsonValue> entry : object.entrySet()) {
            String key = entry.getKey();
            String normalizedKey = key.startsWith("$") ? normalizeOperator(key) : key;
            if (BLOCKED_OPERATORS.contains(normalizedKey)) {
                throw new QueryRequestException(400, "Invalid JSON operator: " + key);
            }
            if (ILIKE.equals(normalizedKey)) {
                String value = requiredStringValue(entry.getValue(), key).toLowerCase(Locale.ROOT);
                normalized.add(LOWER, Json.createObjectBuilder().add(LIKE, Json.createValue(value)).build());
            } else {
                normalized.add(normalizedKey, normalizeJsonValue(entry.getValue()));
            }
        }
        return normalized;
    }

    /**
     * Rejects any non-string value, including a number, with 400.
     */
    private static String requiredStringValue(JsonValue value, String operator) throws QueryRequestException {
        if (value.getValueType() != ValueType.STRING) {
            throw new QueryRequestException(400, "Invalid value for " + operator);
        }
        return ((JsonString) value).getString();
    }

    /**
     * Recurses into objects and arrays element by element; scalars are returned unchanged.
     */
    private static JsonValue normalizeJsonValue(JsonValue value) throws QueryRequestException {
        if (value.getValueType() == ValueType.OBJECT) {
            return normalizeJsonObject(value.asJsonObject()).build();
        }
        if (value.getValueType() == ValueType.ARRAY) {
            JsonArrayBuilder normalized = Json.createArrayBuilder();
            for (JsonValue child : value.asJsonArray()) {
                normalized.add(normalizeJsonValue(child));
            }
            return normalized.build();
        }
        return value;
    }

    /**
     * Maps the two short comparison aliases to the names the filter grammar expects; all other
     * operators pass through.
     */
    private static String normalizeOperator(String operator) {
        if ("$ge".equals(operator)) {
            return "$gte";
        }
        if ("$le".equals(operator)) {
            return "$lte";
        }
        return operator;
    }

    /**
     * Drops null and blank fragments. When none remain it returns null; with one it returns that
     * fragment without parentheses; otherwise it parenthesizes the join. For example, [a, null, b]
     * with OR gives (a OR b).
     */
    private static String combine(List<String> fragments, String operator) {
        List<String> nonEmpty = new ArrayList<>();
        for (String fragment : fragments) {
            if (fragment != null && !fragment.isBlank()) {
                nonEmpty.add(fragment);
            }
        }
        if (nonEmpty.isEmpty()) {
            return null;
        }
        if (nonEmpty.size() == 1) {
            return nonEmpty.get(0);
        }
        return "(" + String.join(" " + operator + " ", nonEmpty) + ")";
    }

    /**
     * Wraps the raw $asof value as {"$asof": value} and takes the AS OF text after
     * context.rewrite, so its binds land in the shared map. translate strips the text before
     * appending it.
     */
    private String asOfClause(JsonObject qbe, RenderContext context) throws QueryRequestException {
        if (!qbe.containsKey(AS_OF) || qbe.isNull(AS_OF)) {
            return null;
        }
        JsonObject filter = Json.createObjectBuilder().add(AS_OF, qbe.get(AS_OF)).build();
        try {
            return context.rewrite(filters.filterQuery(filter.toString())).asOfClause();
        } catch (FilterSyntaxException e) {
            throw new QueryRequestException(400, "Invalid $asof", e);
        }
    }

    /**
     * Consecutive items on the same JSON column are merged into one jsonFilterQuery call. Each
     * relational item is rendered alone. For example, [DOC path a, DOC path b desc, ID] gives one
     * DOC fragment with two fields, then one ID fragment. The same JSON column split by another
     * column gives separate fragments.
     */
    private String orderByClause(JsonObject qbe, ObjectMetadata metadata) throws QueryRequestException {
        if (!qbe.containsKey(ORDER_BY) || qbe.isNull(ORDER_BY)) {
            return null;
        }
        if (qbe.get(ORDER_BY).getValueType() != ValueType.ARRAY) {
            throw new QueryRequestException(400, "Invalid " + ORDER_BY);
        }
        List<String> fragments = new ArrayList<>();
        JsonArray orderBy = qbe.getJsonArray(ORDER_BY);
        int index = 0;
        while (index < orderBy.size()) {
            JsonObject item = orderByItem(orderBy.get(index));
            // The column is resolved from the first item of the run before the branch, so an
            // unknown column fails here.
            ColumnMetadata column = metadata.requiredColumn(requiredString(item, COLUMN));
            if (column.json()) {
                JsonArrayBuilder fields = Json.createArrayBuilder();
                List<String> nulls = new ArrayList<>();
                // do-while so the current item is always included. The nulls list grows with each
                // field, so the two stay parallel by position for appendJsonNulls.
                do {
                    addJsonOrderField(fields, orderByItem(orderBy.get(index)));
                    nulls.add(optionalEnum(orderByItem(orderBy.get(index)), NULLS, null, "FIRST", "LAST"));
                    index++;
                } while (index < orderBy.size()
                        && sameJsonOrderColumn(orderBy.get(index), column, metadata));
                fragments.add(renderJsonOrderBy(column, fields.build(), nulls, metadata));
            } else {
                fragments.add(renderRelationalOrderBy(column, item));
                index++;
            }
        }
        return combineOrderBy(fragments);
    }

    private static JsonObject orderByItem(JsonValue value) throws QueryRequestException {
        if (value.getValueType() != ValueType.OBJECT) {
            throw new QueryRequestException(400, "Invalid " + ORDER_BY + " item");
        }
        return value.asJsonObject();
    }

    /**
     * A non-object value returns false, which ends the run; the next outer pass then hits
     * orderByItem and raises the 400.
     */
    private static boolean sameJsonOrderColumn(JsonValue value, ColumnMetadata current, ObjectMetadata metadata)
            throws QueryRequestException {
        if (value.getValueType() != ValueType.OBJECT) {
            return false;
        }
        JsonObject item = value.asJsonObject();
        ColumnMetadata column = metadata.requiredColumn(requiredString(item, COLUMN));
        return column.json() && column.name().equals(current.name());
    }

    /**
     * Relational items may not carry path, datatype, maxLength or sortByMinMax. The filter becomes
     * {"$orderby":{"SAL":"DESC"}}, or {"$orderby":{"SAL":["ASC","NULLS LAST"]}} when nulls is
     * given.
     */
    private String renderRelationalOrderBy(ColumnMetadata column, JsonObject item) throws QueryRequestException {
        validateOrderKeys(item, false);
        if (item.containsKey(PATH) && !item.isNull(PATH)) {
            throw new QueryRequestException(400, "Invalid relational " + ORDER_BY + " path for "
                    + column.name());
        }
        JsonObject filter = Json.createObjectBuilder()
                .add(ORDER_BY, Json.createObjectBuilder().add(column.name(), orderByDirective(item)))
                .build();
        try {
            return filters.filterQuery(filter.toString()).orderByClause();
        } catch (FilterSyntaxException e) {
            throw new QueryRequestException(400, "Invalid " + ORDER_BY, e);
        }
    }

    /**
     * Sends {"$orderby":[field, ...]} for one JSON column, then adds the collected NULLS
     * directives to the rendered text.
     */
    private String renderJsonOrderBy(ColumnMetadata column, JsonArray fields, List<String> nulls,
            ObjectMetadata metadata)
            throws QueryRequestException {
        JsonObject filter = Json.createObjectBuilder().add(ORDER_BY, fields).build();
        try {
            String orderBy = filters.jsonFilterQuery(filter.toString(), column.name(),
                    metadata.dualityView()).orderByClause();
            return appendJsonNulls(orderBy, nulls);
        } catch (FilterSyntaxException e) {
            throw new QueryRequestException(400, "Invalid " + ORDER_BY, e);
        }
    }

    /**
     * path is required. direction defaults to ASC and is sent lower-cased as "order". The optional
     * datatype, maxLength and sortByMinMax are copied only when present, and each is type-checked.
     */
    private static void addJsonOrderField(JsonArrayBuilder fields, JsonObject item) throws QueryRequestException {
        validateOrderKeys(item, true);
        String path = requiredString(item, PATH);
        String direction = optionalEnum(item, DIRECTION, "ASC", "ASC", "DESC");
        JsonObjectBuilder field = Json.createObjectBuilder()
                .add(PATH, path)
                .add("order", direction.toLowerCase(Locale.ROOT));
        copyOptionalString(item, field, DATATYPE);
        copyOptionalNumber(item, field, MAX_LENGTH);
        copyOptionalBoolean(item, field, SORT_BY_MIN_MAX);
        fields.add(field);
    }

    /**
     * Every key must be in ORDER_KEYS; relational items are also refused the JSON-only keys.
     */
    private static void validateOrderKeys(JsonObject item, boolean json) throws QueryRequestException {
        for (String key : item.keySet()) {
            if (!ORDER_KEYS.contains(key) || (!json && JSON_ORDER_KEYS.contains(key))) {
                throw new QueryRequestException(400, "Invalid " + ORDER_BY + " property: " + key);
            }
        }
    }

    /**
     * Splits the rendered clause on ", " and pairs each piece with the nulls entry at the same
     * position. With pieces A and B and nulls [null, "LAST"], the result is "A, B NULLS LAST". If
     * the counts differ, the clause is returned without any NULLS directive.
     */
    private static String appendJsonNulls(String orderBy, List<String> nulls) {
        if (orderBy == null || orderBy.isBlank() || nulls.isEmpty()) {
            return orderBy;
        }
        String[] fragments = orderBy.split(", ", -1);
        if (fragments.length != nulls.size()) {
            return orderBy;
        }
        for (int i = 0; i < fragments.length; i++) {
            String nullsDirective = nulls.get(i);
            if (nullsDirective != null) {
                fragments[i] = fragments[i] + " NULLS " + nullsDirective;
            }
        }
        return String.join(", ", fragments);
    }

    /**
     * Returns a plain direction string when nulls is absent, otherwise an array of the direction
     * and "NULLS FIRST" or "NULLS LAST".
     */
    private static JsonValue orderByDirective(JsonObject item) throws QueryRequestException {
        String direction = optionalEnum(item, DIRECTION, "ASC", "ASC", "DESC");
        String nulls = optionalEnum(item, NULLS, null, "FIRST", "LAST");
        if (nulls == null) {
            return Json.createValue(direction);
        }
        JsonArrayBuilder directives = Json.createArrayBuilder().add(direction);
        directives.add("NULLS " + nulls);
        return directives.build();
    }

    /**
     * Joins with ", " and no parentheses; returns null when no non-blank fragment remains.
     */
    private static String combineOrderBy(List<String> fragments) {
        List<String> nonEmpty = new ArrayList<>();
        for (String fragment : fragments) {
            if (fragment != null && !fragment.isBlank()) {
                nonEmpty.add(fragment);
            }
        }
        return nonEmpty.isEmpty() ? null : String.join(", ", nonEmpty);
    }

    /**
     * Absent or JSON-null values are skipped; any other non-string value is rejected with 400.
     */
    private static void copyOptionalString(JsonObject source, JsonObjectBuilder target, String name)
            throws QueryRequestException {
        if (!source.containsKey(name) || source.isNull(name)) {
            return;
        }
        if (source.get(name).getValueType() != ValueType.STRING) {
            throw new QueryRequestException(400, "Invalid " + name);
        }
        target.add(name, source.getString(name));
    }

    /**
     * Accepts only JSON numbers and copies the number value itself.
     */
    private static void copyOptionalNumber(JsonObject source, JsonObjectBuilder target, String name)
            throws QueryRequestException {
        if (!source.containsKey(name) || source.isNull(name)) {
            return;
        }
        if (source.get(name).getValueType() != ValueType.NUMBER) {
            throw new QueryRequestException(400, "Invalid " + name);
        }
        target.add(name, source.getJsonNumber(name));
    }

    /**
     * Only the JSON literals true and false are accepted; a string such as "true" is rejected.
     */
    private static void copyOptionalBoolean(JsonObject source, JsonObjectBuilder target, String name)
            throws QueryRequestException {
        if (!source.containsKey(name) || source.isNull(name)) {
            return;
        }
        if (source.get(name).getValueType() == ValueType.TRUE) {
            target.add(name, true);
        } else if (source.get(name).getValueType() == ValueType.FALSE) {
            target.add(name, false);
        } else {
            throw new QueryRequestException(400, "Invalid " + name);
        }
    }

    /**
     * Matching ignores case, and the value is returned upper-cased, so "desc" gives DESC and
     * "down" gives 400. An absent value returns defaultValue, which may be null, as it is for
     * nulls.
     */
    private static String optionalEnum(JsonObject item, String name, String defaultValue, String... allowed)
            throws QueryRequestException {
        if (!item.containsKey(name) || item.isNull(name)) {
            return defaultValue;
        }
        if (item.get(name).getValueType() != ValueType.STRING) {
            throw new QueryRequestException(400, "Invalid " + name);
        }
        String value = item.getString(name).toUpperCase(Locale.ROOT);
        for (String allowedValue : allowed) {
            if (allowedValue.equals(value)) {
                return value;
            }
        }
        throw new QueryRequestException(400, "Invalid " + name);
    }

    /**
     * A limit of 0 means no limit. OFFSET is emitted whenever offset > 0 or limit > 0, because
     * FETCH NEXT follows it here. Limit 10 with no offset gives OFFSET :BAAS_OFFSET ROWS FETCH
     * NEXT :BAAS_LIMIT ROWS ONLY, with binds 0 and 10. Offset 5 without a limit gives only the
     * OFFSET part.
     */
    private static void appendPagination(StringBuilder sql, JsonObject qbe, RenderContext context)
            throws QueryRequestException {
        Long limit = optionalNonNegativeLong(qbe, LIMIT);
        Long offset = optionalNonNegativeLong(qbe, OFFSET);
        long rowOffset = offset == null ? 0L : offset.longValue();
        if (rowOffset > 0L || limit != null && limit.longValue() > 0L) {
            sql.append(" OFFSET :").append(OFFSET_BIND).append(" ROWS");
            context.values().put(OFFSET_BIND, rowOffset);
        }
        if (limit != null && limit.longValue() > 0L) {
            sql.append(" FETCH NEXT :").append(LIMIT_BIND).append(" ROWS ONLY");
            context.values().put(LIMIT_BIND, limit.longValue());
        }
    }

    /**
     * longValueExact raises ArithmeticException for fractions such as 1.5 and for values outside
     * the long range; both, and negatives, become 400.
     */
    private static Long optionalNonNegativeLong(JsonObject request, String name) throws QueryRequestException {
        if (!request.containsKey(name) || request.isNull(name)) {
            return null;
        }
        if (request.get(name).getValueType() != ValueType.NUMBER) {
            throw new QueryRequestException(400, "Invalid " + name);
        }
        try {
            long value = request.getJsonNumber(name).longValueExact();
            if (value < 0) {
                throw new QueryRequestException(400, "Invalid " + name);
            }
            return value;
        } catch (ArithmeticException e) {
            throw new QueryRequestException(400, "Invalid " + name, e);
        }
    }

    /**
     * The only top-level qbe keys accepted; any other key fails in qbe().
     */
    private static final Set<String> QBE_KEYS = Set.of(QUERY, ORDER_BY, AS_OF, LIMIT, OFFSET);
    /**
     * Operators rejected in both relational and JSON predicates, checked after the $ge/$le
     * aliasing.
     */
    private static final Set<String> BLOCKED_OPERATORS = Set.of("$contains", "$sqlJson", "$near", "$within",
            "$intersects");
    /**
     * Every property an $orderby item may carry, whichever kind of column it names.
     */
    private static final Set<String> ORDER_KEYS = Set.of(COLUMN, PATH, DIRECTION, NULLS, DATATYPE, MAX_LENGTH,
            SORT_BY_MIN_MAX);
    /**
     * Properties allowed only on JSON-column order items; validateOrderKeys refuses them for
     * relational columns.
     */
    private static final Set<String> JSON_ORDER_KEYS = Set.of(PATH, DATATYPE, MAX_LENGTH, SORT_BY_MIN_MAX);
}
