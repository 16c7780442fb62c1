/*
 * Holds one database object's schema, name, columns and duality-view flag. Columns are stored in a
 * map keyed by normalized name, and every lookup normalizes the requested name with
 * Identifier.normalize so it matches those keys. The objectType constructor argument is accepted
 * but not stored.
 */
package oracle.dbtools.baas.sqlexec.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class ObjectMetadata {
    private final String schema;
    private final String name;
    private final Map<String, ColumnMetadata> columns;
    private final boolean dualityView;

    ObjectMetadata(String schema, String name, String objectType,
                   Map<String, ColumnMetadata> columns, boolean dualityView) {
        this.schema = schema;
        this.name = name;
        this.columns = columns;
        this.dualityView = dualityView;
    }

    String name() {
        return name;
    }

    String quotedName() {
        return Identifier.qualify(schema, name);
    }

    boolean dualityView() {
        return dualityView;
    }

    /**
     * An unknown column gives a 400 error rather than null.
     */
    ColumnMetadata requiredColumn(String name) throws QueryRequestException {
        ColumnMetadata column = column(name);
        if (column == null) {
            throw new QueryRequestException(400, "Unknown column: " + name);
        }
        return column;
    }

    ColumnMetadata column(String name) {
        return columns.get(Identifier.normalize(name));
    }

    List<ColumnMetadata> columns() {
        // Returns a new list on each call, in the map's iteration order, so callers can change it
        // freely.
        return new ArrayList<ColumnMetadata>(columns.values());
    }

    /**
     * Returns the primary key columns sorted by key position; for example, positions 2 and 1 come
     * back as 1 then 2. The list is empty if there is no primary key.
     */
    List<ColumnMetadata> primaryKeyColumns() {
        List<ColumnMetadata> keys = new ArrayList<ColumnMetadata>();
        for (ColumnMetadata column : columns.values()) {
            if (column.primaryKey()) {
                keys.add(column);
            }
        }
        keys.sort(Comparator.comparingInt(ColumnMetadata::primaryKeyPosition));
        return keys;
    }
}
