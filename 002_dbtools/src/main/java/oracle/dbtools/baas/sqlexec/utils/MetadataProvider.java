/*
 * Supplies object metadata for a target, with two defaults. uniqueKey is true only when the object
 * has a primary key whose column names equal the given names as a set, ignoring order and
 * duplicates. relationships reports none unless overridden.
 */
package oracle.dbtools.baas.sqlexec.utils;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

interface MetadataProvider {

    ObjectMetadata metadata(String target) throws SQLException, QueryRequestException;

    default boolean uniqueKey(ObjectMetadata metadata, List<ColumnMetadata> columns) throws SQLException {
        Set<String> primaryKey = metadata.primaryKeyColumns().stream().map(ColumnMetadata::name)
            .collect(Collectors.toSet());
        // Example: with primary key (ID, ORG), the columns [ORG, ID] give true, while [ID] or a
        // table with no primary key gives false.
        return !primaryKey.isEmpty() && primaryKey.equals(columns.stream().map(ColumnMetadata::name).collect(Collectors.toSet()));
    }

    default List<RelationMetadata> relationships(ObjectMetadata source, ObjectMetadata target)
        throws SQLException, QueryRequestException {
        return List.of();
    }
}
