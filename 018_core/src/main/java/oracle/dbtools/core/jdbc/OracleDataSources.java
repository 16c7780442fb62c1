/*
 * Supplies builders for the driver's unpooled OracleDataSource through one shared instance. A
 * builder records values through DataSourceBuilderBase. When built, it creates a new
 * OracleDataSource and copies the URL, user, password, connection properties and SSL context onto
 * it.
 */
package oracle.dbtools.core.jdbc;

import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import oracle.dbtools.core.secrets.TextSecret;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * Makes single (unpooled) data sources of the database driver.
 */
public final class OracleDataSources {
    private static final OracleDataSources INSTANCE = new OracleDataSources();

    private OracleDataSources() {
    }

    public static OracleDataSources instance() {
        return INSTANCE;
    }

    public Builder builder() {
        return new Builder();
    }

    public static final class Builder extends DataSourceBuilderBase<OracleDataSource> {
        /**
         * Private, so builder() is the only way to get one.
         */
        private Builder() {
        }

        @Override
        protected void configure(OracleDataSource ds, String url, String user, TextSecret passwordSecret,
                Properties connectionProperties, SSLContext sslContext, Boolean fastConnectionFailover,
                String onsConfiguration, Boolean createConnectionInBorrowThread) throws SQLException {
            // A single data source has no failover, ONS or borrow-thread settings.
            ds.setURL(url);
            ds.setUser(user);
            // The secret is turned into a String here; a null secret sets a null password.
            ds.setPassword(passwordSecret == null ? null : passwordSecret.toString());
            ds.setConnectionProperties(connectionProperties);
            // Without a context from the builder, setSSLContext is not called and the driver keeps
            // its own SSL settings.
            if (sslContext != null) {
                ds.setSSLContext(sslContext);
            }
        }

        @Override
        protected OracleDataSource createDataSource() {
            return new OracleDataSource();
        }
    }
}
