/*
 * Creates a metadata loader on the first call to get and returns the same one afterwards, built
 * from the injected log and the connection named ords.
 */
package oracle.dbtools.url.mapping.metadata;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The request's loader of the REST modules' metadata, read through the request's connection.
 */
@Provides
public class OrdsMetadataLoader {
    private final Log log;
    private final Connection conn;
    private MetadataLoader loader;

    @Inject
    public OrdsMetadataLoader(Log log, @Optional @Named("ords") Connection conn) {
        this.log = log;
        this.conn = conn;
    }

    /**
     * synchronized makes concurrent first calls build only one loader.
     */
    public synchronized MetadataLoader get() {
        if (loader == null) {
            loader = new DbMetadataLoader(log, conn);
        }
        return loader;
    }
}
