/*
 * Hands out collection builders that share the application-scoped JSON streams and secure
 * configuration injected here, each call to collection starting a fresh Builder with default
 * settings so one caller's settings never reach another.
 */
package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;

/**
 * Makes the resources that write result sets as paged JSON collections.
 */
@Provides
@ApplicationScoped
public class JDBCCollectionResources {
    private final JSONStreams streams;
    private final SecureConfiguration conf;

    @Inject
    public JDBCCollectionResources(JSONStreams streams, SecureConfiguration conf) {
        this.streams = streams;
        this.conf = conf;
    }

    public JDBCCollectionResource.Builder collection() {
        return new JDBCCollectionResource.Builder(streams, conf);
    }
}
