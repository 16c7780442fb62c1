/*
 * Adds what a database mapping must answer to the base mapping: the pool its requests use and
 * whether they go to the application-express router.
 */
package oracle.dbtools.url.mapping.db;

import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.url.mapping.RequestMapperImpl;
import oracle.dbtools.url.mapping.URLMappingBase;

/**
 * A mapping of requests to a database pool.
 */
public abstract class DatabaseURLMappingBase extends URLMappingBase {
    protected DatabaseURLMappingBase(RequestMapperImpl mapper) {
        super(mapper);
    }

    /**
     * The target of the mapped requests. The pool mapping returns its PoolIdentifier here.
     */
    public abstract DataSourceTarget target();

    /**
     * Whether the mapping's requests go to the application-express router.
     */
    public abstract boolean isApexRouterMapping();
}
