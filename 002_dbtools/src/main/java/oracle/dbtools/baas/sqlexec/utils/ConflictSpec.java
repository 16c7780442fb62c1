/*
 * Picks the columns an upsert matches rows on. resolve uses the request's "onConflict" string when
 * it is present and not JSON null, and otherwise uses the object's primary key columns. Any
 * malformed or duplicate entry becomes a bad-request QueryRequestException. contains then lets
 * callers test whether a given column belongs to the set by normalized name.
 */
package oracle.dbtools.baas.sqlexec.utils;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class ConflictSpec {
    private final List<ColumnMetadata> columns;

    /**
     * An explicit onConflict must be a JSON string such as "ID, CODE". A number, array or any
     * other non-string type is rejected.
     */
    static ConflictSpec resolve(JsonObject request, ObjectMetadata metadata) throws QueryRequestException {
        if (request.containsKey("onConflict") && !request.isNull("onConflict")) {
            if (request.get("onConflict").getValueType() != JsonValue.ValueType.STRING) {
                throw ObjectWriteSupport.badRequest("Invalid onConflict");
            }
            String text = ((JsonString) request.get("onConflict")).getString();
            // The limit of -1 keeps trailing empty pieces, so "ID," yields an empty last part and
            // is rejected instead of being silently dropped.
            String[] parts = text.split(",", -1);
            List<ColumnMetadata> columns = new ArrayList<>();
            Set<String> seen = new LinkedHashSet<>();
            for (String part : parts) {
                String columnName = part.strip();
                if (columnName.isEmpty()) {
                    throw ObjectWriteSupport.badRequest("Invalid onConflict");
                }
                // Each name is looked up in the object's metadata, so the stored column is the
                // metadata's own column object and not the request text.
                ColumnMetadata column = metadata.requiredColumn(columnName);
                // Duplicates are detected on normalized names, so two spellings that normalize to
                // the same identifier count as the same column.
                String normalized = Identifier.normalize(column.name());
                if (!seen.add(normalized)) {
                    throw ObjectWriteSupport.badRequest("Duplicate conflict column: " + columnName);
                }
                columns.add(column);
            }
            if (columns.isEmpty()) {
                throw ObjectWriteSupport.badRequest("Invalid onConflict");
            }
            return new ConflictSpec(columns);
        }
        // Without onConflict the primary key is used, and an object with no primary key cannot be
        // upserted.
        List<ColumnMetadata> primaryKeyColumns = metadata.primaryKeyColumns();
        if (primaryKeyColumns.isEmpty()) {
            throw ObjectWriteSupport.badRequest("Missing primary key for upsert");
        }
        return new ConflictSpec(primaryKeyColumns);
    }

    private ConflictSpec(List<ColumnMetadata> columns) {
        this.columns = columns;
    }

    List<ColumnMetadata> columns() {
        return columns;
    }

    /**
     * Compares normalized names rather than object identity, so a ColumnMetadata obtained
     * elsewhere still matches a conflict column with the same identifier.
     */
    boolean contains(ColumnMetadata column) {
        String normalized = Identifier.normalize(column.name());
        for (ColumnMetadata conflictColumn : columns) {
            if (Identifier.normalize(conflictColumn.name()).equals(normalized)) {
                return true;
            }
        }
        return false;
    }
}
