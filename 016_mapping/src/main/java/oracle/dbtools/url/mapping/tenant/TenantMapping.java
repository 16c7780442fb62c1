/*
 * Extends a request mapping with the tenant it belongs to and a test for whether a failure shows
 * it has gone stale. The nested Loader finds mappings, and its ExceptionTrait lets a loader's
 * IOException say whether a remote server caused it.
 */
package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;
import java.util.Optional;

import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.url.mapping.URLMapping;

/**
 * A mapping of requests to a tenant.
 */
public interface TenantMapping extends URLMapping {
    /**
     * Empty when the mapping belongs to no tenant, as with a pool mapping.
     */
    Optional<TenantIdentifier> tenant();

    /**
     * Whether the failure shows that the mapping no longer fits what it names, so a fresh one
     * may serve the request.
     */
    boolean isStale(RuntimeException error);

    /**
     * Finds tenant mappings. {@link TenantMappings} asks the provided loaders in priority order.
     */
    interface Loader {
        /**
         * The mapping of the identified request, if this loader has one.
         * @param fallback whether a mapping that takes any request, such as a default pool's,
         *        may answer: it is asked without, before the node's servlets, then with, after them
         * @throws IOException when the mappings cannot be read; it may have the
         *         {@link ExceptionTrait}
         */
        Optional<TenantMapping> load(TenantMappingIdentifier id, boolean fallback) throws IOException;

        /**
         * Tells of a loader's failure whether a remote server failed.
         */
        interface ExceptionTrait {
            boolean isRemoteServerError();
        }
    }
}
