/*
 * Opens an OCI connection that carries no credentials and relies on the environment: without
 * ORACLE_SID no connection is tried and null is returned. The builder only carries the log.
 */
package oracle.dbtools.installer.conn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * A bequeath connection: SYS AS SYSDBA to the local instance that ORACLE_SID names, authenticated
 * by the operating system, as on the database server.
 */
public final class BequeathConnect {
    private final Log log;

    private BequeathConnect(Log log) {
        this.log = log;
    }

    public static Builder builder(Log log) {
        return new Builder(log);
    }

    /**
     * The connection, or null when there is no local instance.
     */
    public Connection getBequeathConnection() throws SQLException {
        if (System.getenv("ORACLE_SID") == null) {
            log.fine("No bequeath connection: ORACLE_SID is not set");
            return null;
        }
        Properties properties = new Properties();
        // The user "/" together with internal_logon sysdba asks the driver for operating-system
        // authentication as SYSDBA; no password is set.
        properties.setProperty("user", "/");
        properties.setProperty("internal_logon", "sysdba");
        // Nothing follows the @, so no remote service is named; any failure to connect reaches the
        // caller as SQLException.
        return DriverManager.getConnection("jdbc:oracle:oci:@", properties);
    }

    public static final class Builder {
        private final Log log;

        private Builder(Log log) {
            this.log = log;
        }

        public BequeathConnect build() {
            return new BequeathConnect(log);
        }
    }
}
