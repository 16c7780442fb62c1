/*
 * Gives code that reads a request scope the name of the pool the mapping chose.
 */
package oracle.dbtools.url.mapping.db.targets;

/**
 * Names the database pool that a mapping's requests use.
 */
public interface URLMappingTargetIdentifier {
    String poolIdentifier();
}
