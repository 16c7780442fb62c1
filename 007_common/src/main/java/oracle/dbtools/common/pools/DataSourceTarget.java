/*
 * Implementations name their pool only through the identifier that id returns.
 */
package oracle.dbtools.common.pools;

import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * The database pool that a mapping sends requests to.
 */
public interface DataSourceTarget {
    DataSourceIdentifier id();
}
