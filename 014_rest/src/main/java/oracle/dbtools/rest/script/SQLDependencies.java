package oracle.dbtools.rest.script;

import jakarta.inject.Inject;

import java.sql.Connection;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * What a request's SQL runs on: the connection of the request's pool.
 */
@Provides
public class SQLDependencies {
    public final Connection conn;

    @Inject
    public SQLDependencies(Connection conn) {
        this.conn = conn;
    }
}
