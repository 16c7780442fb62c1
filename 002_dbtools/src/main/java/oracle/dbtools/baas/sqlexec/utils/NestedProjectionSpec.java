/*
 * Turns a JSON projection object into checked lists of plain columns, aggregates and related-table
 * entries, resolving column names against the given metadata and throwing a 400
 * QueryRequestException on any bad input. parse first walks the whole nested relation tree to
 * limit depth and node count, then checks the allowed keys, builds the three lists, and finally
 * requires output names to be unique regardless of case. A relation's child projection and qbe
 * stay as raw JsonObjects; only their size and outer shape are checked here. The static helpers
 * share no state and each reads one key of the object it is given.
 */
package oracle.dbtools.baas.sqlexec.utils;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class NestedProjectionSpec {
    /**
     * Depth counts relation levels below the root: a relation listed directly in the root
     * projection is at depth 1, so at most four nested levels are accepted.
     */
    private static final int MAX_RELATION_DEPTH = 4;
    /**
     * Counts every relation entry across all levels of the tree, including entries that are not
     * objects.
     */
    private static final int MAX_RELATION_NODES = 32;
    private final List<Field> fields;
    private final List<Aggregate> aggregates;
    private final List<Relation> relations;

    static NestedProjectionSpec parse(JsonObject value, ObjectMetadata metadata) throws QueryRequestException {
        // Runs before any key check and walks nested projections that parse itself never descends
        // into, so an oversized tree is rejected even if it has other errors.
        validateRelationBudget(value, 0, 0);
        validateKeys(value, Set.of("all", "columns", "aggregates", "relations"), "projection");
        List<Field> fields = new ArrayList<>();
        // Each column is added under its own name; also listing a column without an alias in
        // "columns" then fails the later uniqueness check as a duplicate.
        if (optionalBoolean(value, "all", false)) {
            for (ColumnMetadata column : metadata.columns()) {
                fields.add(new Field(column, column.name()));
            }
        }
        // An explicit null for "columns" is not skipped: containsKey is true and requiredArray
        // reports "Invalid columns".
        if (value.containsKey("columns")) {
            for (JsonValue item : requiredArray(value, "columns")) {
                fields.add(field(item, metadata));
            }
        }
        List<Aggregate> aggregates = new ArrayList<>();
        if (value.containsKey("aggregates")) {
            for (JsonValue item : requiredArray(value, "aggregates")) {
                aggregates.add(aggregate(item, metadata));
            }
        }
        List<Relation> relations = new ArrayList<>();
        // The budget check treats a null "relations" as absent, but this step does not, so a null
        // value still fails here in requiredArray.
        if (value.containsKey("relations")) {
            for (JsonValue item : requiredArray(value, "relations")) {
                relations.add(relation(item));
            }
        }
        // Each list may be empty on its own, but not all three together.
        if (fields.isEmpty() && aggregates.isEmpty() && relations.isEmpty()) {
            throw badRequest("Projection must select at least one field");
        }
        // Names are upper-cased with Locale.ROOT before comparison, so "Total" and "TOTAL" clash;
        // spread relations do not claim a name.
        Set<String> names = new HashSet<>();
        for (Field field : fields) {
            unique(names, field.name());
        }
        for (Aggregate aggregate : aggregates) {
            unique(names, aggregate.name());
        }
        for (Relation relation : relations) {
            if (!relation.spread()) {
                unique(names, relation.name());
            }
        }
        return new NestedProjectionSpec(fields, aggregates, relations);
    }

    List<Field> fields() {
        return fields;
    }

    List<Aggregate> aggregates() {
        return aggregates;
    }

    List<Relation> relations() {
        return relations;
    }

    /**
     * A bare string selects a column under its own name; an object may rename it with "alias", for
     * example {"column":"ID","alias":"key"} gives output name "key".
     */
    private static Field field(JsonValue item, ObjectMetadata metadata) throws QueryRequestException {
        if (item.getValueType() == JsonValue.ValueType.STRING) {
            ColumnMetadata column = metadata.requiredColumn(((JsonString) item).getString());
            return new Field(column, column.name());
        }
        if (item.getValueType() != JsonValue.ValueType.OBJECT) {
            throw badRequest("Invalid projection column");
        }
        JsonObject object = item.asJsonObject();
        validateKeys(object, Set.of("column", "alias"), "projection column");
        ColumnMetadata column = metadata.requiredColumn(requiredString(object, "column"));
        return new Field(column, optionalString(object, "alias", column.name()));
    }

    private static Aggregate aggregate(JsonValue item, ObjectMetadata metadata) throws QueryRequestException {
        if (item.getValueType() != JsonValue.ValueType.OBJECT) {
            throw badRequest("Invalid projection aggregate");
        }
        JsonObject object = item.asJsonObject();
        validateKeys(object, Set.of("function", "column", "alias"), "projection aggregate");
        // The function name is matched case-insensitively, so "sum" becomes "SUM", and its default
        // alias is the lower-case form, "sum".
        String function = requiredString(object, "function").toUpperCase(Locale.ROOT);
        if (!Set.of("COUNT", "SUM", "AVG", "MIN", "MAX").contains(function)) {
            throw badRequest("Invalid aggregate function");
        }
        // An absent or null "column" leaves column null, which only COUNT accepts;
        // {"function":"count"} yields Aggregate("COUNT", null, "count").
        ColumnMetadata column = object.containsKey("column") && !object.isNull("column")
                ? metadata.requiredColumn(requiredString(object, "column")) : null;
        if (!"COUNT".equals(function) && column == null) {
            throw badRequest("Aggregate column is required");
        }
        return new Aggregate(function, column, optionalString(object, "alias", function.toLowerCase(Locale.ROOT)));
    }

    private static Relation relation(JsonValue item) throws QueryRequestException {
        if (item.getValueType() != JsonValue.ValueType.OBJECT) {
            throw badRequest("Invalid projection relation");
        }
        JsonObject object = item.asJsonObject();
        validateKeys(object, Set.of("table", "alias", "hint", "joinType", "spread", "relationCount", "projection", "qbe"), "projection relation");
        String table = requiredString(object, "table");
        boolean relationCount = optionalBoolean(object, "relationCount", false);
        JsonObject projection = object.containsKey("projection") && !object.isNull("projection") ? requiredObject(object, "projection") : null;
        // Exactly one of "projection" and "relationCount" must be given; an explicit null
        // projection counts as not given.
        if (projection == null && !relationCount) {
            throw badRequest("Relation requires projection or relationCount");
        }
        if (projection != null && relationCount) {
            throw badRequest("Relation cannot use projection and relationCount together");
        }
        JsonObject qbe = object.containsKey("qbe") && !object.isNull("qbe") ? nestedQbe(requiredObject(object, "qbe")) : null;
        // The alias defaults to the table name, hint to null, and joinType to "left"; joinType is
        // matched case-insensitively and stored in lower case, so "INNER" becomes "inner".
        return new Relation(table, optionalString(object, "alias", table), optionalString(object, "hint", null), optionalEnum(object, "joinType", "left", "left", "inner"), optionalBoolean(object, "spread", false), relationCount, projection, qbe);
    }

    // Walks nested relation projections, enforcing depth and total node limits; returns the running node count.
    private static int validateRelationBudget(JsonObject projection, int depth, int relationNodes) throws QueryRequestException {
        if (!projection.containsKey("relations") || projection.isNull("relations")) {
            return relationNodes;
        }
        for (JsonValue item : requiredArray(projection, "relations")) {
            // The depth check runs per item, before counting it, so a level whose relations array
            // is empty never fails the depth limit.
            int relationDepth = depth + 1;
            if (relationDepth > MAX_RELATION_DEPTH) {
                throw badRequest("Projection exceeds maximum relation depth of 4");
            }
            // Counted before the type check, so non-object entries use up the node budget too.
            relationNodes++;
            if (relationNodes > MAX_RELATION_NODES) {
                throw badRequest("Projection exceeds maximum relation nodes of 32");
            }
            // Non-object entries are not descended into; at the top level relation() rejects them
            // afterwards.
            if (item.getValueType() != JsonValue.ValueType.OBJECT) {
                continue;
            }
            JsonObject relation = item.asJsonObject();
            if (relation.containsKey("projection") && !relation.isNull("projection")) {
                JsonValue child = relation.get("projection");
                if (child.getValueType() == JsonValue.ValueType.OBJECT) {
                    // The running count is passed down and returned, making the 32-node limit
                    // global: 20 relations in one branch and 12 in another pass, one more anywhere
                    // throws.
                    relationNodes = validateRelationBudget(child.asJsonObject(), relationDepth, relationNodes);
                }
            }
        }
        return relationNodes;
    }

    /**
     * Only checks that "$query" is the sole key and is an object or null; its contents pass
     * through unchecked.
     */
    private static JsonObject nestedQbe(JsonObject qbe) throws QueryRequestException {
        validateKeys(qbe, Set.of("$query"), "relation qbe");
        if (qbe.containsKey("$query") && !qbe.isNull("$query") && qbe.get("$query").getValueType() != JsonValue.ValueType.OBJECT) {
            throw badRequest("Invalid $query");
        }
        return qbe;
    }

    private static void validateKeys(JsonObject object, Set<String> allowed, String context) throws QueryRequestException {
        for (String key : object.keySet()) {
            if (!allowed.contains(key)) {
                throw badRequest("Invalid " + context + " property: " + key);
            }
        }
    }

    private static void unique(Set<String> names, String name) throws QueryRequestException {
        // Set.add returns false when the upper-cased name is already present.
        if (!names.add(name.toUpperCase(Locale.ROOT))) {
            throw badRequest("Duplicate projection output name: " + name);
        }
    }

    private static JsonArray requiredArray(JsonObject object, String name) throws QueryRequestException {
        // Callers check containsKey first, because get returns null for an absent key.
        if (object.get(name).getValueType() != JsonValue.ValueType.ARRAY) {
            throw badRequest("Invalid " + name);
        }
        return object.getJsonArray(name);
    }

    private static JsonObject requiredObject(JsonObject object, String name) throws QueryRequestException {
        if (object.get(name).getValueType() != JsonValue.ValueType.OBJECT) {
            throw badRequest("Invalid " + name);
        }
        return object.getJsonObject(name);
    }

    private static String requiredString(JsonObject object, String name) throws QueryRequestException {
        String value = optionalString(object, name, null);
        // Absent or null values end in "Missing or invalid"; non-string or blank values fail
        // earlier inside optionalString with "Invalid".
        return value != null ? value : badString(name);
    }

    // Always throws; typed as String so it can be used inside an expression.
    private static String badString(String name) throws QueryRequestException {
        throw badRequest("Missing or invalid " + name);
    }

    private static String optionalString(JsonObject object, String name, String defaultValue) throws QueryRequestException {
        if (!object.containsKey(name) || object.isNull(name)) {
            return defaultValue;
        }
        // Whitespace-only strings are rejected as well as non-strings, so a default is used only
        // for an absent key or JSON null.
        if (object.get(name).getValueType() != JsonValue.ValueType.STRING || object.getString(name).isBlank()) {
            throw badRequest("Invalid " + name);
        }
        return object.getString(name);
    }

    private static boolean optionalBoolean(JsonObject object, String name, boolean defaultValue) throws QueryRequestException {
        if (!object.containsKey(name) || object.isNull(name)) {
            return defaultValue;
        }
        // Only JSON true and false are accepted; the string "true" or a number fails.
        if (object.get(name).getValueType() == JsonValue.ValueType.TRUE) {
            return true;
        }
        if (object.get(name).getValueType() == JsonValue.ValueType.FALSE) {
            return false;
        }
        throw badRequest("Invalid " + name);
    }

    private static String optionalEnum(JsonObject object, String name, String defaultValue, String... values) throws QueryRequestException {
        // The default goes through the same matching as supplied values, so it must be one of the
        // allowed values or every request without the key would fail.
        String value = optionalString(object, name, defaultValue);
        for (String allowed : values) {
            if (allowed.equalsIgnoreCase(value)) {
                return allowed;
            }
        }
        throw badRequest("Invalid " + name);
    }

    private static QueryRequestException badRequest(String message) {
        // All validation failures carry status 400.
        return new QueryRequestException(400, message);
    }

    /**
     * Output column: resolved metadata plus the name it is returned under, either its alias or the
     * column name.
     */
    final static class Field {
        private final ColumnMetadata column;
        private final String name;

        Field(ColumnMetadata column, String name) {
            this.column = column;
            this.name = name;
        }

        ColumnMetadata column() {
            return column;
        }

        String name() {
            return name;
        }
    }

    /**
     * The function is always upper case, and column is null only for COUNT.
     */
    final static class Aggregate {
        private final String function;
        private final ColumnMetadata column;
        private final String name;

        Aggregate(String function, ColumnMetadata column, String name) {
            this.function = function;
            this.column = column;
            this.name = name;
        }

        String function() {
            return function;
        }

        ColumnMetadata column() {
            return column;
        }

        String name() {
            return name;
        }
    }

    /**
     * Exactly one of projection and relationCount is set; hint may be null, and projection and qbe
     * hold unparsed JSON.
     */
    final static class Relation {
        private final String table;
        private final String name;
        private final String hint;
        private final String joinType;
        private final boolean spread;
        private final boolean relationCount;
        private final JsonObject projection;
        private final JsonObject qbe;

        Relation(String table, String name, String hint, String joinType, boolean spread, boolean relationCount, JsonObject projection, JsonObject qbe) {
            this.table = table;
            this.name = name;
            this.hint = hint;
            this.joinType = joinType;
            this.spread = spread;
            this.relationCount = relationCount;
            this.projection = projection;
            this.qbe = qbe;
        }

        String table() {
            return table;
        }

        String name() {
            return name;
        }

        String hint() {
            return hint;
        }

        String joinType() {
            return joinType;
        }

        boolean spread() {
            return spread;
        }

        boolean relationCount() {
            return relationCount;
        }

        JsonObject projection() {
            return projection;
        }

        JsonObject qbe() {
            return qbe;
        }
    }

    /**
     * The lists are stored as built by parse, without copying, and the accessors return them
     * directly.
     */
    private NestedProjectionSpec(List<Field> fields, List<Aggregate> aggregates, List<Relation> relations) {
        this.fields = fields;
        this.aggregates = aggregates;
        this.relations = relations;
    }
}
