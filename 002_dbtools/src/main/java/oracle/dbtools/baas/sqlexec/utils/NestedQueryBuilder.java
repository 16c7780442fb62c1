/*
 * Builds a single SELECT that returns the root object's rows with related rows nested as JSON,
 * following a NestedProjectionSpec. build calls level for the root, and level calls relationCte
 * for each relation. relationCte calls level again for the child, so nesting of any depth is
 * handled by recursion. Each finished CTE is appended to the shared ctes list, which build later
 * emits as one WITH clause. A child's CTEs are always appended before its parent's, so any CTE can
 * refer to earlier ones. nextRelationIndex gives every relation a unique number for its REL_n,
 * CH_n and REL_JOIN_n names. Nothing resets ctes or the counter between build calls.
 */
package oracle.dbtools.baas.sqlexec.utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class NestedQueryBuilder {

    private final MetadataProvider metadataProvider;
    private final ObjectQueryTranslator queryTranslator;
    private final RenderContext context;
    /**
     * CTE definitions in the order they finish. Nested and row CTEs come before the CTE that reads
     * them.
     */
    private final List<String> ctes = new ArrayList<String>();
    /**
     * Starts at 0 and only grows. The first relation gets REL_0, CH_0 and REL_JOIN_0, the next one
     * REL_1, and so on.
     */
    private int nextRelationIndex;

    NestedQueryBuilder(MetadataProvider metadataProvider,
                       ObjectQueryTranslator queryTranslator,
                       RenderContext context) {
        this.metadataProvider = metadataProvider;
        this.queryTranslator = queryTranslator;
        this.context = context;
    }

    String build(ObjectMetadata root,
                 NestedProjectionSpec projection,
                 String baseWhere,
                 String asOfSql,
                 String orderBy,
                 String pagination) throws SQLException, QueryRequestException {
        // This must run before ctes is read below, because building the levels is what fills the
        // list.
        Level rootLevel = level(root, projection, "SRC_OBJ");
        StringBuilder sql = new StringBuilder();
        if (!ctes.isEmpty()) {
            sql.append("WITH ").append(String.join(", ", ctes)).append(' ');
        }
        sql.append("SELECT ").append(String.join(", ", rootLevel.selects));
        sql.append(" FROM ").append(root.quotedName());
        // The flashback clause goes between the table name and its SRC_OBJ alias, which is where
        // Oracle expects AS OF.
        if (asOfSql != null) {
            sql.append(" AS OF ").append(asOfSql.strip());
        }
        sql.append(' ').append("SRC_OBJ");
        // Joins the root relation CTEs on their K0..Kn key columns against the SRC_OBJ source
        // columns.
        appendJoins(sql, rootLevel.joins, "SRC_OBJ");
        if (baseWhere != null && !baseWhere.isBlank()) {
            sql.append(" WHERE ").append(baseWhere);
        }
        // GROUP BY lists every non-aggregate root select: fields, relation payloads and spread
        // fields. With aggregates alone, the whole row set collapses to one row without GROUP BY.
        if (!projection.aggregates().isEmpty() && !rootLevel.nonAggregateExpressions.isEmpty()) {
            sql.append(" GROUP BY ").append(String.join(", ", rootLevel.nonAggregateExpressions));
        }
        if (orderBy != null && !orderBy.isBlank()) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        // Appended exactly as given, with no separator, so the caller must supply any leading
        // space.
        sql.append(pagination);
        return sql.toString();
    }

    /**
     * Builds the select list, GROUP BY candidates and joins for one object, read under
     * sourceAlias. Relation children are handled by recursing through relationCte.
     */
    private Level level(ObjectMetadata object,
                        NestedProjectionSpec projection,
                        String sourceAlias) throws SQLException, QueryRequestException {
        Level level = new Level(sourceAlias);
        for (NestedProjectionSpec.Field field : projection.fields()) {
            String expression = sourceAlias + "." + field.column().quotedName();
            level.selects.add(expression + " AS " + quote(field.name()));
            // nonAggregateExpressions feeds the root GROUP BY and the grouping of an aggregating
            // child in aggregateRelationCte.
            level.nonAggregateExpressions.add(expression);
        }
        for (NestedProjectionSpec.Aggregate aggregate : projection.aggregates()) {
            // Aggregates are kept out of nonAggregateExpressions, so they never end up in a GROUP
            // BY.
            level.selects.add(aggregate(aggregate, sourceAlias) + " AS " + quote(aggregate.name()));
        }

        for (NestedProjectionSpec.Relation item : projection.relations()) {
            ObjectMetadata child = metadataProvider.metadata(item.table());
            if (child == null) {
                throw badRequest("Object not found: " + item.table());
            }
            RelationMetadata relationship = relationship(object, child, item.hint());
            if (item.spread() && relationship.toMany()) {
                throw badRequest("Spread is supported only for to-one relations");
            }
            // A count relation needs no child fields, so its child projection is null and
            // relationCte builds no child level for it.
            NestedProjectionSpec childProjection = item.relationCount()
                    ? null : NestedProjectionSpec.parse(item.projection(), child);
            if (item.spread() && (!childProjection.aggregates().isEmpty()
                    || !childProjection.relations().isEmpty())) {
                throw badRequest("Spread supports scalar child fields only");
            }
            // Registers the child CTE, or two CTEs when the child has aggregates, and returns the
            // join handle used below.
            RelationCte relation = relationCte(relationship, item, childProjection);
            level.joins.add(relation);
            if (item.spread()) {
                // Spread relations lift the child's fields directly into this level
                for (NestedProjectionSpec.Field field : childProjection.fields()) {
                    // Checks only the outputs added so far at this level, so a clash with a later
                    // field or relation is not caught here.
                    if (containsOutput(level, field.name())) {
                        throw badRequest("Duplicate projection output name: " + field.name());
                    }
                    // The relation CTE exposes each spread field under its output name, so the
                    // value is read as REL_JOIN_n."name".
                    level.selects.add(relation.alias + "." + quote(field.name())
                            + " AS " + quote(field.name()));
                    level.nonAggregateExpressions.add(relation.alias + "." + quote(field.name()));
                }
            } else {
                // A non-spread relation becomes one column holding its JSON payload or count. It
                // also counts as a non-aggregate for the GROUP BY.
                String expression = relationExpression(relation, item);
                level.selects.add(expression + " AS " + quote(item.name()));
                level.nonAggregateExpressions.add(expression);
            }
        }
        // Rejects a projection with no fields, aggregates or relations.
        if (level.selects.isEmpty()) {
            throw badRequest("Projection must select at least one field");
        }
        return level;
    }

    /**
     * Emits the CTE for one relation. It selects the child's join keys as "K0".."Kn" plus a
     * payload: a count, a JSON array for to-many, the raw fields for spread, or a JSON object for
     * to-one. A child that has aggregates is sent to aggregateRelationCte.
     */
    private RelationCte relationCte(RelationMetadata relationship,
                                    NestedProjectionSpec.Relation item,
                                    NestedProjectionSpec childProjection)
            throws SQLException, QueryRequestException {
        int index = nextRelationIndex++;
        String cteName = "REL_" + index;
        String childAlias = "CH_" + index;
        String outputName = item.spread() ? "SPREAD" : item.name();
        // The child level is built before this CTE is written. That recursion takes the next
        // indexes for any grandchildren and registers their CTEs first.
        Level childLevel = childProjection == null
                ? null : level(relationship.target(), childProjection, childAlias);
        if (childLevel != null && !childProjection.aggregates().isEmpty()) {
            return aggregateRelationCte(cteName, index, childAlias, relationship, item, childLevel);
        }

        // The K aliases go by position in columnPairs, which is the same order appendJoins uses to
        // match the source columns.
        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < relationship.columnPairs().size(); i++) {
            RelationMetadata.ColumnPair pair = relationship.columnPairs().get(i);
            keys.add(childAlias + "." + pair.target().quotedName() + " AS \"K" + i + "\"");
        }

        StringBuilder cte = new StringBuilder(cteName).append(" AS (SELECT ").append(String.join(", ", keys));
        if (item.relationCount()) {
            cte.append(", COUNT(*) AS ").append(quote(outputName));
        } else if (relationship.toMany()) {
            // No valueAlias is given, so each JSON value is the child's raw select expression.
            cte.append(", JSON_ARRAYAGG(").append(jsonObject(childLevel)).append(" RETURNING JSON) AS ")
                    .append(quote(outputName));
        } else if (item.spread()) {
            for (NestedProjectionSpec.Field field : childProjection.fields()) {
                cte.append(", ").append(childAlias).append('.')
                        .append(field.column().quotedName())
                        .append(" AS ").append(quote(field.name()));
            }
        } else {
            cte.append(", ").append(jsonObject(childLevel, null, true)).append(" AS ")
                    .append(quote(outputName));
        }
        cte.append(" FROM ").append(relationship.target().quotedName()).append(' ').append(childAlias);
        if (childLevel != null) {
            appendJoins(cte, childLevel.joins, childLevel.alias);
        }
        appendRelationWhere(cte, item, relationship.target(), childAlias);
        // To-many and count relations are grouped by the join keys, so the CTE has one row per
        // parent key. A to-one CTE is not grouped and keeps one row per child row.
        if (relationship.toMany() || item.relationCount()) {
            List<String> groups = new ArrayList<String>();
            for (RelationMetadata.ColumnPair pair : relationship.columnPairs()) {
                groups.add(childAlias + "." + pair.target().quotedName());
            }
            cte.append(" GROUP BY ").append(String.join(", ", groups));
        }
        cte.append(')');
        ctes.add(cte.toString());
        return new RelationCte(cteName, "REL_JOIN_" + index, outputName,
                relationship, item.joinType());
    }

    // Aggregating children need two CTEs: grouped rows first, then the JSON payload built over them
    private RelationCte aggregateRelationCte(String cteName, int index, String childAlias,
                                             RelationMetadata relationship,
                                             NestedProjectionSpec.Relation item,
                                             Level childLevel) throws QueryRequestException {
        // The first CTE groups the child rows and computes the aggregates. The second builds the
        // JSON from those grouped rows.
        String baseName = "REL_ROWS_" + index;
        String outputName = item.spread() ? "SPREAD" : item.name();
        List<String> keys = relationKeys(relationship, childAlias);
        StringBuilder base = new StringBuilder(baseName).append(" AS (SELECT ").append(String.join(", ", keys));
        base.append(", ").append(String.join(", ", childLevel.selects));
        base.append(" FROM ").append(relationship.target().quotedName()).append(' ').append(childAlias);
        appendJoins(base, childLevel.joins, childLevel.alias);
        appendRelationWhere(base, item, relationship.target(), childAlias);
        // A LinkedHashSet keeps the order and drops duplicates. For example, a key column
        // CH_0."ID" that is also a projected field appears only once in the GROUP BY.
        Set<String> groups = new LinkedHashSet<String>();
        for (RelationMetadata.ColumnPair pair : relationship.columnPairs()) {
            groups.add(childAlias + "." + pair.target().quotedName());
        }
        groups.addAll(childLevel.nonAggregateExpressions);
        base.append(" GROUP BY ").append(String.join(", ", groups)).append(')');
        ctes.add(base.toString());

        StringBuilder projected = new StringBuilder(cteName).append(" AS (SELECT ");
        // Because baseName starts with REL_ROWS_, these keys read REL_ROWS_n."K0" without
        // re-aliasing. The outer CTE therefore still exposes K0..Kn for the join.
        List<String> projectedKeys = relationKeys(relationship, baseName);
        projected.append(String.join(", ", projectedKeys));
        if (relationship.toMany()) {
            // Here each JSON value reads the row CTE's output column, such as REL_ROWS_0."total",
            // not the original expression.
            projected.append(", JSON_ARRAYAGG(").append(jsonObject(childLevel, baseName, false))
                    .append(" RETURNING JSON) AS ").append(quote(outputName));
            projected.append(" FROM ").append(baseName);
            projected.append(" GROUP BY ").append(String.join(", ", projectedKeys));
        } else {
            projected.append(", ").append(jsonObject(childLevel, baseName, true))
                    .append(" AS ").append(quote(outputName));
            projected.append(" FROM ").append(baseName);
        }
        projected.append(')');
        ctes.add(projected.toString());
        return new RelationCte(cteName, "REL_JOIN_" + index, outputName,
                relationship, item.joinType());
    }

    /**
     * Returns one key per column pair. For a row CTE it is a plain reference to the existing "Ki"
     * column. For any other alias it is alias."column" AS "Ki".
     */
    private static List<String> relationKeys(RelationMetadata relationship, String sourceAlias) {
        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < relationship.columnPairs().size(); i++) {
            String key = "\"K" + i + "\"";
            // Row CTEs already expose the keys under their K aliases
            keys.add(sourceAlias.startsWith("REL_ROWS_") ? sourceAlias + "." + key
                    : sourceAlias + "."
                            + relationship.columnPairs().get(i).target().quotedName()
                            + " AS " + key);
        }
        return keys;
    }

    private void appendRelationWhere(StringBuilder sql, NestedProjectionSpec.Relation item,
                                     ObjectMetadata child, String childAlias)
            throws QueryRequestException {
        // With no qbe there is no filter. These CTEs have no other WHERE, so this is the only
        // WHERE clause they can get.
        if (item.qbe() == null) {
            return;
        }
        String filter = queryTranslator.whereClause(item.qbe(), child, context);
        if (filter != null && !filter.isBlank()) {
            // Prefixes the translated filter's column references with the child alias so they
            // resolve inside the CTE.
            sql.append(" WHERE ").append(ObjectQueryTranslator.qualifyFragment(filter, child,
                    childAlias));
        }
    }

    private static String jsonObject(Level level) {
        return jsonObject(level, null, false);
    }

    /**
     * Rebuilds name/value pairs from select strings of the form expr AS "name", splitting at the
     * last " AS ". For example, CH_0."NAME" AS "name" becomes 'name' VALUE CH_0."NAME". With
     * valueAlias REL_ROWS_0 it becomes 'name' VALUE REL_ROWS_0."name".
     */
    private static String jsonObject(Level level, String valueAlias, boolean returning) {
        List<String> pairs = new ArrayList<String>();
        for (String select : level.selects) {
            int asIndex = select.lastIndexOf(" AS ");
            String alias = select.substring(asIndex + 4);
            // Strips the surrounding double quotes and doubles any single quotes, so the name is
            // valid inside a SQL string literal.
            String name = alias.substring(1, alias.length() - 1).replace("'", "''");
            String value = valueAlias == null ? select.substring(0, asIndex)
                    : valueAlias + "." + alias;
            pairs.add("'" + name + "' VALUE " + value);
        }
        return "JSON_OBJECT(" + String.join(", ", pairs)
                + (returning ? " RETURNING JSON)" : ")");
    }

    private static String aggregate(NestedProjectionSpec.Aggregate aggregate, String sourceAlias) {
        // A missing column means the aggregate counts rows, for example COUNT(*). Otherwise it
        // applies the spec's function to the qualified column.
        String value = aggregate.column() == null ? "*"
                : sourceAlias + "." + aggregate.column().quotedName();
        return aggregate.function() + "(" + value + ")";
    }

    /**
     * A LEFT OUTER JOIN can find no CTE row. Counts then fall back to 0 and to-many arrays to an
     * empty JSON array. A missing to-one payload stays null.
     */
    private static String relationExpression(RelationCte relation, NestedProjectionSpec.Relation item) {
        String value = relation.alias + "." + quote(relation.payloadName);
        if (item.relationCount()) {
            return "COALESCE(" + value + ", 0)";
        }
        if (relation.relationship.toMany()) {
            return "COALESCE(" + value + ", JSON_ARRAY(RETURNING JSON))";
        }
        return value;
    }

    private static void appendJoins(StringBuilder sql, List<RelationCte> joins, String sourceAlias) {
        for (RelationCte join : joins) {
            // Only the exact string "inner" gives an INNER JOIN. Null or any other value gives
            // LEFT OUTER JOIN.
            sql.append(' ').append("inner".equals(join.joinType)
                    ? "INNER JOIN " : "LEFT OUTER JOIN ")
                    .append(join.name).append(' ').append(join.alias).append(" ON ");
            List<String> predicates = new ArrayList<String>();
            for (int i = 0; i < join.relationship.columnPairs().size(); i++) {
                // Each predicate compares a source column with the CTE's positional key. For
                // example, two column pairs give s."A" = REL_JOIN_0."K0" AND s."B" =
                // REL_JOIN_0."K1".
                predicates.add(sourceAlias + "."
                        + join.relationship.columnPairs().get(i).source().quotedName()
                        + " = " + join.alias + ".\"K" + i + "\"");
            }
            sql.append(String.join(" AND ", predicates));
        }
    }

    private RelationMetadata relationship(ObjectMetadata source, ObjectMetadata child, String hint)
            throws SQLException, QueryRequestException {
        List<RelationMetadata> candidates = metadataProvider.relationships(source, child);
        List<RelationMetadata> matches = new ArrayList<RelationMetadata>();
        for (RelationMetadata candidate : candidates) {
            // With no hint every candidate matches. A hint is compared with the relationship name
            // ignoring case.
            if (hint == null || candidate.name().equalsIgnoreCase(hint)) {
                matches.add(candidate);
            }
        }
        if (matches.isEmpty()) {
            throw badRequest(hint == null ? "No relationship found" : "Relationship hint not found: " + hint);
        }
        // Two or more matches are rejected, so exactly one relationship must match.
        if (matches.size() != 1) {
            throw badRequest("Ambiguous relationship" + (hint == null ? "" : " hint: " + hint));
        }
        return matches.get(0);
    }

    private static boolean containsOutput(Level level, String outputName) {
        // Compares against the quoted form, which is exactly how level writes its output aliases.
        String suffix = " AS " + quote(outputName);
        for (String select : level.selects) {
            if (select.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    private static String quote(String name) {
        // Doubles embedded double quotes, so a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static QueryRequestException badRequest(String message) {
        // Returns the exception without throwing it. Every caller throws the result itself.
        return new QueryRequestException(400, message);
    }

    /**
     * Per-level working state. selects holds "expr AS "name"" strings, which jsonObject and
     * containsOutput later parse. alias is the table alias the child's joins use.
     */
    private static final class Level {
        private final String alias;
        private final List<String> selects = new ArrayList<String>();
        private final List<String> nonAggregateExpressions = new ArrayList<String>();
        private final List<RelationCte> joins = new ArrayList<RelationCte>();

        Level(String alias) {
            this.alias = alias;
        }
    }

    /**
     * Join handle for a relation. name is the CTE to join, alias is its REL_JOIN_n alias, and
     * payloadName is the output column holding the JSON, the count, or "SPREAD".
     */
    private static final class RelationCte {
        private final String name;
        private final String alias;
        private final String payloadName;
        private final RelationMetadata relationship;
        private final String joinType;

        RelationCte(String name, String alias, String payloadName,
                    RelationMetadata relationship, String joinType) {
            this.name = name;
            this.alias = alias;
            this.payloadName = payloadName;
            this.relationship = relationship;
            this.joinType = joinType;
        }
    }
}
