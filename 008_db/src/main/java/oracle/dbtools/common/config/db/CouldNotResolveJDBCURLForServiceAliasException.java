/*
 * A SQLException whose message names the service alias that could not be turned into a JDBC URL.
 * It carries no SQL state and vendor code 0.
 */
package oracle.dbtools.common.config.db;

import java.sql.SQLException;

/**
 * Neither a wallet nor tnsnames.ora gave a URL for the pool's service alias.
 */
public class CouldNotResolveJDBCURLForServiceAliasException extends SQLException {
    private static final long serialVersionUID = 1L;

    public CouldNotResolveJDBCURLForServiceAliasException(String serviceAlias) {
        super("Could not resolve a JDBC URL for the service alias " + serviceAlias);
    }
}
