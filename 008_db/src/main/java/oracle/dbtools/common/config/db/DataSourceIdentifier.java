package oracle.dbtools.common.config.db;

/**
 * Identifies a database pool.
 */
public interface DataSourceIdentifier {
    /** The schema that the pool's requests run as; null or empty for none. */
    String schema();
}
