/*
 * Compiles JSON filter text into SQL fragments: a WHERE condition, an AS OF clause and an ORDER BY
 * list, returned in a FilteredSQLQuery together with the values to bind. Both public methods parse
 * the text into an object and visit its members in document order, dispatching each member to a
 * helper. All helpers share one Render, so bind names are numbered in the order values are met.
 * Column names go through quote, JSON field names go through path, and any malformed part raises
 * FilterSyntaxException.
 */
package oracle.dbtools.query.filtering;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.JsonValue.ValueType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;

/**
 * Renders filter objects as SQL clauses with binds. A relational filter names columns:
 * {@code {"AGE": {"$gt": 20}}}, {@code {"$asof": {"$scn": 123}}}, {@code {"$orderby": {"AGE":
 * "DESC"}}}. A JSON filter names fields of one JSON column: {@code {"address.city": {"$eq":
 * "Rome"}}} and {@code {"$orderby": [{"path": "age", "order": "desc"}]}}. Values are always binds.
 */
@Provides
@ApplicationScoped
public class ClauseBuilder {
    /**
     * JSON field names are written verbatim into SQL text literals. They must be dotted identifier
     * parts with no quote, space or bracket; for example, "address.city" passes, while "a..b" and
     * "1a" fail.
     */
    private static final Pattern FIELD = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
    private static final Map<String, String> COMPARISONS = Map.of("$eq", "=", "$ne", "<>", "$lt", "<",
            "$lte", "<=", "$gt", ">", "$gte", ">=");
    /**
     * SQL/JSON path comparisons used inside JSON_EXISTS filters. This map also takes $like and
     * $startsWith, which relational filters handle separately.
     */
    private static final Map<String, String> JSON_COMPARISONS = Map.of("$eq", "==", "$ne", "!=", "$lt", "<",
            "$lte", "<=", "$gt", ">", "$gte", ">=", "$like", "like", "$startsWith", "starts with");

    /**
     * For example, {"AGE": {"$gt": 20}, "NAME": "Bob"} yields the condition "AGE" > :FILTER_0000
     * AND "NAME" = :FILTER_0001, with 20 and Bob bound. $orderby adds no binds, while $asof binds
     * one value at its place in the member order.
     */
    public FilteredSQLQuery filterQuery(String filter) throws FilterSyntaxException {
        Render render = new Render();
        List<String> where = new ArrayList<>();
        String asOf = null;
        String orderBy = null;
        for (Map.Entry<String, JsonValue> entry : parse(filter).entrySet()) {
            String key = entry.getKey();
            JsonValue value = entry.getValue();
            if ("$asof".equals(key)) {
                asOf = asOf(value, render);
            } else if ("$orderby".equals(key)) {
                orderBy = relationalOrderBy(value);
            } else if (key.startsWith("$")) {
                // Any other top-level key starting with $ is rejected rather than read as a
                // column.
                throw new FilterSyntaxException("Unsupported operator: " + key);
            } else {
                where.add(column(quote(key), value, render));
            }
        }
        // A null condition, rather than an empty string, means there were no column predicates.
        return new FilteredSQLQuery(where.isEmpty() ? null : String.join(" AND ", where), asOf, orderBy,
                render.values);
    }

    /**
     * @param dualityView whether the column is the document of a JSON-relational duality view;
     *        the rendering is the same
     */
    public FilteredSQLQuery jsonFilterQuery(String filter, String column, boolean dualityView)
            throws FilterSyntaxException {
        // Every member other than $orderby is a field path, and top-level predicates are ANDed
        // like nested ones. No AS OF clause is produced here.
        Render render = new Render();
        List<String> where = new ArrayList<>();
        String orderBy = null;
        for (Map.Entry<String, JsonValue> entry : parse(filter).entrySet()) {
            if ("$orderby".equals(entry.getKey())) {
                orderBy = jsonOrderBy(quote(column), entry.getValue());
            } else {
                jsonField(quote(column), path(entry.getKey()), entry.getValue(), render, where);
            }
        }
        return new FilteredSQLQuery(where.isEmpty() ? null : String.join(" AND ", where), null, orderBy,
                render.values);
    }

    private static JsonObject parse(String filter) throws FilterSyntaxException {
        try {
            // Any runtime failure of the reader, including text that is not a JSON object, is
            // reported as a filter syntax error carrying the reader's message.
            return Json.createReader(new StringReader(filter)).readObject();
        } catch (RuntimeException e) {
            throw new FilterSyntaxException("Invalid filter: " + e.getMessage());
        }
    }

    private static String column(String column, JsonValue predicate, Render render) throws FilterSyntaxException {
        // A bare value means equality. A bare array reaches bind and is rejected there.
        if (predicate.getValueType() != ValueType.OBJECT) {
            return column + " = :" + render.bind(predicate);
        }
        List<String> terms = new ArrayList<>();
        for (Map.Entry<String, JsonValue> entry : predicate.asJsonObject().entrySet()) {
            String operator = entry.getKey();
            JsonValue value = entry.getValue();
            // Plain comparisons are looked up first, so the six signs bypass the chain below.
            String comparison = COMPARISONS.get(operator);
            if (comparison != null) {
                terms.add(column + " " + comparison + " :" + render.bind(value));
            } else if ("$null".equals(operator)) {
                terms.add(column + " IS NULL");
            } else if ("$notnull".equals(operator)) {
                terms.add(column + " IS NOT NULL");
            } else if ("$like".equals(operator) && value.getValueType() == ValueType.OBJECT
                    && value.asJsonObject().containsKey("$insensitive")) {
                // Case-insensitive form: {"$like": {"$insensitive": "ab%"}} upper-cases both the
                // column and the bound pattern.
                terms.add("UPPER(" + column + ") LIKE UPPER(:" + render.bind(value.asJsonObject().get("$insensitive")) + ")");
            } else if ("$like".equals(operator)) {
                terms.add(column + " LIKE :" + render.bind(value));
            } else if ("$instr".equals(operator) || "$ninstr".equals(operator)) {
                // $instr tests that the value occurs in the column (INSTR above 0); $ninstr tests
                // that it does not (INSTR equal to 0).
                terms.add("INSTR(" + column + ", :" + render.bind(value) + (operator.equals("$instr") ? ") > 0" : ") = 0"));
            } else if ("$in".equals(operator) || "$nin".equals(operator)) {
                // The list needs at least one element, and each element is bound separately; for
                // example, [1, 2] gives IN (:FILTER_0000, :FILTER_0001).
                terms.add(column + (operator.equals("$in") ? " IN (" : " NOT IN (") + render.binds(array(value, operator, 1)) + ")");
            } else if ("$between".equals(operator)) {
                JsonArray bounds = array(value, operator, 2);
                // array enforces only the minimum, so this check rejects a third bound.
                if (bounds.size() != 2) {
                    throw new FilterSyntaxException("$between takes two values");
                }
                terms.add(column + " BETWEEN :" + render.bind(bounds.get(0)) + " AND :" + render.bind(bounds.get(1)));
            } else {
                throw new FilterSyntaxException("Unsupported operator: " + operator);
            }
        }
        if (terms.isEmpty()) {
            throw new FilterSyntaxException("Empty predicate for " + column);
        }
        // For example, {"$gte": 1, "$lt": 5} on X gives ("X" >= :FILTER_0000 AND "X" <
        // :FILTER_0001). Parentheses appear only when there are two or more terms.
        return terms.size() == 1 ? terms.get(0) : "(" + String.join(" AND ", terms) + ")";
    }

    private static JsonArray array(JsonValue value, String operator, int min) throws FilterSyntaxException {
        // Non-arrays and arrays shorter than min are rejected alike, with the same message.
        if (value.getValueType() != ValueType.ARRAY || value.asJsonArray().size() < min) {
            throw new FilterSyntaxException(operator + " takes an array");
        }
        return value.asJsonArray();
    }

    private static String asOf(JsonValue value, Render render) throws FilterSyntaxException {
        // Accepts exactly one member. It must be either an $scn number, bound as its decimal
        // value, or a $timestamp string that Timestamps accepts and converts before binding;
        // anything else is an error.
        if (value.getValueType() == ValueType.OBJECT && value.asJsonObject().size() == 1) {
            JsonObject asOf = value.asJsonObject();
            if (asOf.get("$scn") instanceof JsonNumber scn) {
                return "SCN :" + render.bind(scn);
            }
            if (asOf.get("$timestamp") instanceof JsonString timestamp && Timestamps.isTimestamp(timestamp.getString())) {
                return "TIMESTAMP :" + render.value(Timestamps.toTimestamp(timestamp.getString()));
            }
        }
        throw new FilterSyntaxException("$asof takes {\"$scn\": number} or {\"$timestamp\": text}");
    }

    private static String relationalOrderBy(JsonValue value) throws FilterSyntaxException {
        // Keys are columns, and each value is one directive or an array of them, upper-cased and
        // checked against a fixed list. For example, {"AGE": ["desc", "nulls last"]} gives "AGE"
        // DESC NULLS LAST.
        if (value.getValueType() != ValueType.OBJECT || value.asJsonObject().isEmpty()) {
            throw new FilterSyntaxException("$orderby takes an object");
        }
        List<String> terms = new ArrayList<>();
        for (Map.Entry<String, JsonValue> entry : value.asJsonObject().entrySet()) {
            StringBuilder term = new StringBuilder(quote(entry.getKey()));
            List<JsonValue> directives = entry.getValue().getValueType() == ValueType.ARRAY
                    ? entry.getValue().asJsonArray() : List.of(entry.getValue());
            for (JsonValue directive : directives) {
                // A non-string directive becomes the empty text, which the check rejects. An empty
                // array leaves the column with no directive.
                String text = directive instanceof JsonString s ? s.getString().toUpperCase(Locale.ROOT) : "";
                if (!List.of("ASC", "DESC", "NULLS FIRST", "NULLS LAST").contains(text)) {
                    throw new FilterSyntaxException("Invalid $orderby directive: " + directive);
                }
                term.append(' ').append(text);
            }
            terms.add(term.toString());
        }
        return String.join(", ", terms);
    }

    private static String jsonOrderBy(String column, JsonValue value) throws FilterSyntaxException {
        // Each item names a path and may give datatype (default varchar2), maxLength, order
        // (default asc) and sortByMinMax. For example, {"path": "age", "datatype": "number",
        // "order": "desc"} on DOC gives JSON_VALUE("DOC", '$.age' RETURNING NUMBER) DESC.
        if (value.getValueType() != ValueType.ARRAY || value.asJsonArray().isEmpty()) {
            throw new FilterSyntaxException("$orderby takes an array");
        }
        List<String> terms = new ArrayList<>();
        for (JsonValue item : value.asJsonArray()) {
            if (item.getValueType() != ValueType.OBJECT || !(item.asJsonObject().get("path") instanceof JsonString)) {
                throw new FilterSyntaxException("Invalid $orderby item");
            }
            JsonObject field = item.asJsonObject();
            String path = path(field.getString("path"));
            // getString with a default also returns the default when the member is present but is
            // not a string.
            String type = field.getString("datatype", "varchar2").toUpperCase(Locale.ROOT);
            if (!List.of("VARCHAR2", "NUMBER", "DATE", "TIMESTAMP").contains(type)) {
                throw new FilterSyntaxException("Invalid $orderby datatype: " + type);
            }
            if ("VARCHAR2".equals(type) && field.get("maxLength") instanceof JsonNumber length) {
                // Only VARCHAR2 takes a length, truncated to an int; for example, maxLength 200
                // gives VARCHAR2(200).
                type += "(" + length.intValue() + ")";
            }
            String order = field.getString("order", "asc").toUpperCase(Locale.ROOT);
            if (!order.equals("ASC") && !order.equals("DESC")) {
                throw new FilterSyntaxException("Invalid $orderby order: " + order);
            }
            // With sortByMinMax, an ascending sort uses the path's minimum and a descending sort
            // its maximum, so a path with several values sorts by its smallest or largest one.
            String target = field.getBoolean("sortByMinMax", false)
                    ? (order.equals("ASC") ? path + ".min()" : path + ".max()") : path;
            terms.add("JSON_VALUE(" + column + ", '" + target + "' RETURNING " + type + ") " + order);
        }
        return String.join(", ", terms);
    }

    /**
     * A field's predicate: a value (equality), an object of operators, or an object of nested
     * fields. Each comparison becomes one JSON_EXISTS with its value passed as a bind.
     */
    private static void jsonField(String column, String path, JsonValue predicate, Render render, List<String> where)
            throws FilterSyntaxException {
        // Non-object predicates are equality tests, as in the relational form.
        if (predicate.getValueType() != ValueType.OBJECT) {
            where.add(jsonExists(column, path, "", "==", predicate, render));
            return;
        }
        for (Map.Entry<String, JsonValue> entry : predicate.asJsonObject().entrySet()) {
            String key = entry.getKey();
            JsonValue value = entry.getValue();
            // Keys without $ are nested fields appended to the path; for example, {"address":
            // {"city": "Rome"}} gives $.address.city. $exists needs true or false, and any other
            // value for it falls through to the unsupported-operator error.
            if (!key.startsWith("$")) {
                jsonField(column, path + "." + path(key).substring(2), value, render, where);
            } else if ("$exists".equals(key) && (value == JsonValue.TRUE || value == JsonValue.FALSE)) {
                where.add((value == JsonValue.TRUE ? "" : "NOT ") + "JSON_EXISTS(" + column + ", '" + path + "')");
            } else if ("$lower".equals(key) || "$upper".equals(key)) {
                JsonObject inner = value.getValueType() == ValueType.OBJECT ? value.asJsonObject() : null;
                // $lower and $upper wrap exactly one comparison; for example, {"name": {"$upper":
                // {"$eq": "BOB"}}} tests @.name.upper() == $B.
                if (inner == null || inner.size() != 1 || !JSON_COMPARISONS.containsKey(inner.keySet().iterator().next())) {
                    throw new FilterSyntaxException("Invalid " + key);
                }
                String operator = inner.keySet().iterator().next();
                where.add(jsonExists(column, path, key.equals("$lower") ? ".lower()" : ".upper()",
                        JSON_COMPARISONS.get(operator), inner.get(operator), render));
            } else if (JSON_COMPARISONS.containsKey(key)) {
                where.add(jsonExists(column, path, "", JSON_COMPARISONS.get(key), value, render));
            } else {
                throw new FilterSyntaxException("Unsupported operator: " + key);
            }
        }
    }

    private static String jsonExists(String column, String path, String method, String comparison, JsonValue value,
            Render render) throws FilterSyntaxException {
        // Only scalars can be bound, so objects and arrays here are rejected, with the path in the
        // message.
        if (value.getValueType() == ValueType.OBJECT || value.getValueType() == ValueType.ARRAY) {
            throw new FilterSyntaxException("Invalid value at " + path);
        }
        String bind = render.bind(value);
        // substring(1) turns $.a.b into @.a.b for the filter. Every term is its own JSON_EXISTS,
        // so all terms can use the variable B while passing different binds.
        return "JSON_EXISTS(" + column + ", '$?(@" + path.substring(1) + method + " " + comparison + " $B)' PASSING :"
                + bind + " AS \"B\")";
    }

    /** A dotted field name as a JSON path: {@code a.b} gives {@code $.a.b}. */
    private static String path(String field) throws FilterSyntaxException {
        // A leading $. is optional, so a.b and $.a.b both give $.a.b.
        String name = field.startsWith("$.") ? field.substring(2) : field;
        if (!FIELD.matcher(name).matches()) {
            throw new FilterSyntaxException("Invalid field name: " + field);
        }
        return "$." + name;
    }

    private static String quote(String identifier) {
        // The name is wrapped in double quotes with inner quotes doubled; for example, a"b becomes
        // "a""b". A quoted name is matched with its case as written.
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    /** Names the binds FILTER_0000, FILTER_0001, …: none is the beginning of another. */
    private static final class Render {
        /**
         * Maps each bind name to its value in insertion order; the outer class hands this map to
         * FilteredSQLQuery.
         */
        private final Map<String, Object> values = new LinkedHashMap<>();

        String bind(JsonValue value) throws FilterSyntaxException {
            // JSON scalars map to String, BigDecimal, Boolean or null. Objects and arrays cannot
            // be bound.
            switch (value.getValueType()) {
            case STRING:
                return value(((JsonString) value).getString());
            case NUMBER:
                return value(((JsonNumber) value).bigDecimalValue());
            case TRUE:
                return value(Boolean.TRUE);
            case FALSE:
                return value(Boolean.FALSE);
            case NULL:
                return value(null);
            default:
                throw new FilterSyntaxException("Invalid value: " + value);
            }
        }

        String binds(JsonArray array) throws FilterSyntaxException {
            List<String> names = new ArrayList<>();
            for (JsonValue value : array) {
                // Each name gets its colon here, so the result drops straight into an IN list.
                names.add(":" + bind(value));
            }
            return String.join(", ", names);
        }

        String value(Object value) {
            // The name comes from the count before insertion, so the first value gets FILTER_0000
            // and the next gets FILTER_0001.
            String name = String.format("FILTER_%04d", values.size());
            values.put(name, value);
            return name;
        }
    }
}
