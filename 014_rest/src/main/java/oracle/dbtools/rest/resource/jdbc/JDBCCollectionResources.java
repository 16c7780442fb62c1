package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes the resources that write result sets as paged JSON collections.
 */
@Provides
@ApplicationScoped
public class JDBCCollectionResources {
    public JDBCCollectionResource.Builder collection() {
        return new JDBCCollectionResource.Builder();
    }
}
