/*
 * Stands for a configured pool by its name, and serves at once as the mapping target, the data
 * source target and that target's identifier.
 */
package oracle.dbtools.url.mapping.db.targets;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;

/**
 * A database pool of the configuration folder, named after its folder under {@code databases}, as
 * the target of the requests mapped to it. It maps the pool itself, not one of its schemas.
 */
public record PoolIdentifier(String poolIdentifier)
        implements URLMappingTargetIdentifier, DataSourceTarget, DataSourceIdentifier {
    @Override
    public DataSourceIdentifier id() {
        // The record is its own data source identifier.
        return this;
    }

    @Override
    public String schema() {
        // The null return means no schema is named.
        return null;
    }
}
